/*
 * Error alert whose buttons decide where the user goes after reading the message. With
 * enforceMyWork set it shows only OK, which sends the user to the app root. Otherwise it also
 * offers Send Log, and both buttons may finish the current activity. The flag is parcelled after
 * the parent's fields as 1 or 0.
 */
package com.mibetro.common.ui.dialogs;

import android.content.Context;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.lifecycle.SendLogHelper;

import java.util.List;

public class ErrorDialog extends PersistentAlertDialog<BaseActivity> {
    private final boolean _enforceMyWork;

    public ErrorDialog(String message, boolean enforceMyWork) {
        super(message);
        _enforceMyWork = enforceMyWork;
    }

    public ErrorDialog(String title, String message, boolean enforceMyWork) {
        super(title, message);
        _enforceMyWork = enforceMyWork;
    }

    private void doNavigation(BaseActivity activity) {
        // With the flag set, activities that are not pre-login go to the app root, and pre-login
        // ones stay put. Without the flag, the activity finishes only if it lacks a data source
        // that reports loaded and is not the stack root. A root activity, or one with loaded data,
        // stays open.
        if (_enforceMyWork) {
            // Go to the app root instead of going back
            if (!activity.isPreLoginActivity()) {
                activity.getContext().getLifeCycleActivitiesHelper()
                        .navigateToAppRoot(activity.getWrappedActivity());
            }
        } else if (!(activity instanceof ActivityWithDataSource && ((ActivityWithDataSource) activity).getDataSource().isLoaded())
                && !activity.isRootStackActivity()) {
            activity.finish();
        }
    }

    @Override
    public void createDialogButtons(Context context,
                                    List<DialogButton<? super BaseActivity>> buttons) {
        buttons.add(new DialogButton<BaseActivity>(DialogButton.OK_LABEL) {
            @Override
            public void onClick(BaseActivity activity) {
                doNavigation(activity);
            }
        });
        if (!_enforceMyWork) {
            buttons.add(new DialogButton<BaseActivity>("Send Log") {
                @Override
                public void onClick(BaseActivity activity) {
                    SendLogHelper.sendLog(activity);
                    doNavigation(activity);
                }
            });
        }
    }

    private ErrorDialog(ParcelReader reader) {
        super(reader);
        // Any value other than 1 reads back as false.
        _enforceMyWork = reader.readInt() == 1;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeInt(_enforceMyWork ? 1 : 0);
    }
}
