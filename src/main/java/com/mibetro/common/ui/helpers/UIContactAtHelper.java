package com.mibetro.common.ui.helpers;

import android.view.View;

import com.mibetro.common.Tools;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.utils.tools.Validation;

/** Helper to act on "contact at" values (e-mail addresses or phone numbers). */
public final class UIContactAtHelper {
    private UIContactAtHelper() {
    }

    /**
     * True exactly when getShowContactAtOrNull returns an action, so callers can decide whether to
     * show a control without building the listener.
     */
    public static boolean canHandleContact(String contactAt) {
        return getShowContactAtOrNull(contactAt) != null;
    }

    /** @return either null in case we cannot do anything with the passed content, or
     *  a click-listener which will do something upon user touching it. */
    public static View.OnClickListener getContactAtClickListener(final BaseActivity activity, final String contactAt) {
        final DelegatedUIAction<BaseActivity> showContactAt = getShowContactAtOrNull(contactAt);
        if (showContactAt == null) {
            return null;
        } else {
            return new SafeClickListener() {
                @Override
                public void handle() {
                    showContactAt.showUI(activity);
                }
            };
        }
    }

    /** @return either null in case we cannot do anything with the passed content or
     *  an action which will do something in UI. */
    public static DelegatedUIAction<BaseActivity> getShowContactAtOrNull(final String contactAt) {
        // A null or empty value yields no action.
        if (Tools.isEmpty(contactAt)) {
            return null;
        }
        // The e-mail check runs first, so a value that matches both checks is treated as an e-mail
        // address.
        if (Validation.looksLikeEmailAddress(contactAt)) {
            return new DelegatedUIAction<BaseActivity>() {
                @Override
                public void showUI(BaseActivity delegator) {
                    ExternalActivityStartHelper.sendEmail(delegator, contactAt, "Send mail...");
                }
            };
        } else if (Validation.looksLikePhoneNumber(contactAt)) {
            return new DelegatedUIAction<BaseActivity>() {
                @Override
                public void showUI(BaseActivity delegator) {
                    // The number is prepared only when the action runs, not when it is created.
                    String preparedNumber = Tools.preparePhoneNumberForCall(contactAt);
                    ExternalActivityStartHelper.showPhoneNumber(delegator, preparedNumber);
                }
            };
        } else {
            return null;
        }
    }
}
