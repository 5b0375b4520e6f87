/*
 * Alert shown when a login failure forces the user out, with a fixed title and the exception's GUI
 * message as its text. Its single OK logs out, clears the logout error from the background dialog
 * service and returns to the login screen.
 */
package com.mibetro.common.ui.dialogs;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.jcservice.LoginFailureException;

import java.util.List;

public class ForcedLogoutDialog extends PersistentAlertDialog<BaseActivity> {

    public ForcedLogoutDialog(LoginFailureException e) {
        super("Forced logout", e.getGuiMessage());
    }

    @Override
    public void createDialogButtons(Context context,
                                    List<DialogButton<? super BaseActivity>> buttons) {
        // This is the only button and it is not a DismissButton, so back cannot cancel the dialog
        // and the user must press OK.
        buttons.add(new DialogButton<BaseActivity>(DialogButton.OK_LABEL) {
            @Override
            public void onClick(final BaseActivity activity) {
                MibetroContext context = activity.getContext();
                context.logout();
                context.getBackgroundDialogService().removeLogoutError();
                context.getLifeCycleActivitiesHelper().
                        navigateToLogin(activity.getWrappedActivity());
            }
        });
    }

    private ForcedLogoutDialog(ParcelReader reader) {
        super(reader);
    }
}
