/*
 * Shows a server alert's title and text. The OK button marks that one alert as shown. When other
 * alerts are still unshown, a Dismiss button marks all of them shown, hides the system
 * notification and reloads data on MyWorkActivity. Apart from the base state, only the alert id
 * and the count are parcelled, so the alert itself is looked up again through the background
 * dialog service.
 */
package com.mibetro.common.ui.dialogs;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.alert.ServerAlert;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.ui.mywork.MyWorkActivity;

import java.util.List;
import java.util.Locale;

public class ServerAlertDialog extends PersistentAlertDialog<BaseActivity> {

    private int _alertId;
    /**
     * The number shown in the Dismiss label; zero or less means no Dismiss button is added.
     */
    private long _notShownCount;

    public ServerAlertDialog(ServerAlert alert, long notShownCount) {
        super(alert.getAlertTitle(), alert.getText());
        _alertId = alert.getId();
        _notShownCount = notShownCount;
    }

    /**
     * True while the background dialog service still returns an alert for this id; unlike the OK
     * handler, this needs a non-null service.
     */
    public boolean alertExists(MibetroContext context) {
        return context.getBackgroundDialogService().getServerAlert(_alertId) != null;
    }

    @Override
    public void createDialogButtons(Context context, List<DialogButton<? super BaseActivity>> buttons) {
        buttons.add(new DialogButton<BaseActivity>("OK") {
            @Override
            public void onClick(BaseActivity activity) {
                // When there is no background dialog service, OK closes the dialog without marking
                // the alert.
                if (activity.getContext().getBackgroundDialogService() != null) {
                    activity.getContext().getBackgroundDialogService().markAlertShown(_alertId);
                }
            }
        });
        if (_notShownCount > 0) {
            // Locale.US keeps the digits the same on every device locale: a count of 3 gives
            // "Dismiss (3 left)".
            buttons.add(new DialogButton<BaseActivity>(String.format(Locale.US, "Dismiss (%d left)", _notShownCount)) {
                @Override
                public void onClick(BaseActivity activity) {
                    activity.getContext().getBackgroundDialogService().markAllAlertsShown();
                    activity.getContext().getBackgroundDialogService().hideSystemNotification();
                    // Only MyWorkActivity reloads its data after all alerts are dismissed.
                    if (activity instanceof MyWorkActivity) {
                        activity.loadDataAndUpdateUI();
                    }
                }
            });
        }
    }

    @Override
    public void writeToParcel(ParcelWriter wr) {
        super.writeToParcel(wr);
        // This write order matches the private reading constructor: alert id, then count.
        wr.writeInt(_alertId);
        wr.writeLong(_notShownCount);
    }

    private ServerAlertDialog(ParcelReader rd) {
        super(rd);
        _alertId = rd.readInt();
        _notShownCount = rd.readLong();
    }
}
