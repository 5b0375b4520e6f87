/*
 * Alert-dialog base that collects buttons from a subclass and maps them onto the alert's three
 * slots. createDialogInstance builds the alert, pads the message and asks createDialogButtons for
 * a list. It then derives cancellability from that list and binds each button to a listener that
 * first dismisses through the persistent-dialog path and then runs the button's action. Static
 * factories give ready-made dialogs whose single OK either dismisses or finishes the activity. The
 * message is parcelled after the parent's fields.
 */
package com.mibetro.common.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class PersistentAlertDialog<ActivityT extends MibetroActivity> extends AbstractPersistentDialog<ActivityT> {
    private String _message;

    public PersistentAlertDialog(String message) {
        this(null, message);
    }

    public PersistentAlertDialog(String title, String message) {
        super(title);
        _message = message;
    }

    private DialogInterface.OnClickListener getDialogButtonClickListener(final ActivityT activity,
                                                                         final DialogButton<? super ActivityT> button) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissal runs before the action, so the dismiss listener has already fired when
                // the button's action runs, including a finish from FINISH_OK.
                dismissPersistentDialog(dialog);
                button.onClick(activity);
            }
        };
    }


    public abstract void createDialogButtons(Context context, List<DialogButton<? super ActivityT>> buttons);

    private void setDialogButtons(final ActivityT activity, AlertDialog dialog, List<DialogButton<? super ActivityT>> buttons) {
        // The alert offers only positive, neutral and negative slots, so a fourth button has
        // nowhere to go.
        if (buttons.size() > 3) {
            throw new IllegalArgumentException(
                    "Too many buttons to be displayed in dialog.");
        }
        // An empty list still gets an OK that only dismisses, placed in the neutral slot.
        if (buttons.size() == 0) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", getDialogButtonClickListener(activity, DialogButton.DISMISS_OK));
        } else {
            // List order maps to slots: first positive, second neutral, third negative. Example:
            // [Yes, Later, No] gives positive Yes, neutral Later and negative No, while [OK,
            // Cancel] leaves the negative slot unset.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttons.get(0).getLabel(), getDialogButtonClickListener(activity, buttons.get(0)));
            if (buttons.size() > 1) {
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttons.get(1).getLabel(), getDialogButtonClickListener(activity, buttons.get(1)));
            }
            if (buttons.size() > 2) {
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttons.get(2).getLabel(), getDialogButtonClickListener(activity, buttons.get(2)));
            }
        }
    }

    public final String getMessage() {
        return _message;
    }

    /**
     * Back-cancel is allowed when there are no buttons, because the default OK only dismisses, or
     * when any button is a DismissButton. A list of action buttons only, such as ErrorDialog's,
     * makes the dialog non-cancellable.
     */
    public boolean isCancellable(List<DialogButton<? super ActivityT>> buttons) {
        if (buttons == null || buttons.size() == 0) {
            return true;
        }
        for (DialogButton<? super ActivityT> button : buttons) {
            if (button instanceof DialogButton.DismissButton) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AlertDialog createDialogInstance(ActivityT activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity.getWrappedActivity()).create();
        // minimum of 25 symbols
        String message = _message;
        // Pads with two spaces on each side until the message has at least 25 characters. Example:
        // a 20-character message becomes 24 characters, then 28.
        while (message.length() < 25) {
            message = "  " + message + "  ";
        }
        dialog.setMessage(message);

        List<DialogButton<? super ActivityT>> buttons = new ArrayList<DialogButton<? super ActivityT>>();
        // The buttons are built on each creation, so a recreated dialog gets fresh button objects
        // from the subclass.
        createDialogButtons(activity.getWrappedActivity(), buttons);
        dialog.setCancelable(isCancellable(buttons));
        setDialogButtons(activity, dialog, buttons);
        return dialog;
    }

    // dismissDialog & finishDialog

    public static PersistentAlertDialog<MibetroActivity> dismissDialog(String message) {
        return dismissDialog(null, message);
    }

    public static PersistentAlertDialog<MibetroActivity> finishDialog(String message) {
        return finishDialog(null, message);
    }

    public static PersistentAlertDialog<MibetroActivity> dismissDialog(String title, String message) {
        return new DismissDialog(title, message);
    }

    public static PersistentAlertDialog<MibetroActivity> finishDialog(String title, String message) {
        return new FinishDialog(title, message);
    }

    public static class DismissDialog extends PersistentAlertDialog<MibetroActivity> {
        private DismissDialog(String title, String message) {
            super(title, message);
        }

        @Override
        public void createDialogButtons(Context context,
                                        List<DialogButton<? super MibetroActivity>> buttons) {
            buttons.add(DialogButton.DISMISS_OK);
        }

        private DismissDialog(ParcelReader reader) {
            super(reader);
        }
    }

    /**
     * Its OK is FINISH_OK, not a DismissButton, so back cannot cancel it and the only way out
     * finishes the activity.
     */
    public static class FinishDialog extends PersistentAlertDialog<MibetroActivity> {
        private FinishDialog(String title, String message) {
            super(title, message);
        }

        @Override
        public void createDialogButtons(Context context,
                                        List<DialogButton<? super MibetroActivity>> buttons) {
            buttons.add(DialogButton.FINISH_OK);
        }

        private FinishDialog(ParcelReader reader) {
            super(reader);
        }
    }

    // parcelable

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeString(_message);
    }

    public PersistentAlertDialog(ParcelReader reader) {
        super(reader);
        _message = reader.readString();
    }
}
