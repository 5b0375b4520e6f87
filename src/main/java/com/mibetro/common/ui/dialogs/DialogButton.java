/*
 * Serializable dialog buttons that pair a label with an action run against the host activity on
 * click. Shared constants give ready-made buttons: the finish ones close the activity, and the
 * dismiss ones do nothing beyond the dialog's own dismissal. Subclasses or anonymous instances
 * supply onClick.
 */
package com.mibetro.common.ui.dialogs;

import com.mibetro.common.ui.core.MibetroActivity;

import java.io.Serializable;

public abstract class DialogButton<ActivityT extends MibetroActivity> implements Serializable {
    public static final String OK_LABEL = "OK";
    public static final String YES_LABEL = "Yes";
    public static final String NO_LABEL = "No";
    public static final String PROCEED_LABEL = "Proceed";
    public static final String CANCEL_LABEL = "Cancel";

    public static final DialogButton<MibetroActivity> FINISH_OK = new FinishButton(OK_LABEL);
    public static final DialogButton<MibetroActivity> FINISH_CANCEL = new FinishButton(CANCEL_LABEL);

    public static final DialogButton<MibetroActivity> DISMISS_OK = new DismissButton("OK");
    public static final DialogButton<MibetroActivity> DISMISS_CANCEL = new DismissButton(CANCEL_LABEL);
    public static final DialogButton<MibetroActivity> DISMISS_NO = new DismissButton(NO_LABEL);

    private final String _label;

    public DialogButton(String label) {
        _label = label;
    }

    abstract public void onClick(ActivityT activity);

    public String getLabel() {
        return _label;
    }

    /**
     * Its empty onClick makes it a plain close button. PersistentAlertDialog.isCancellable also
     * treats any instance of this class in a button list as a sign that the dialog may be
     * cancelled with back.
     */
    public static class DismissButton extends DialogButton<MibetroActivity> {
        public DismissButton(String label) {
            super(label);
        }

        @Override
        public void onClick(MibetroActivity activity) {
        }
    }

    public static class FinishButton extends DialogButton<MibetroActivity> {
        public FinishButton(String label) {
            super(label);
        }

        @Override
        public void onClick(MibetroActivity activity) {
            activity.finish();
        }
    }
}
