/*
 * Holds one alert stored as an ORMLite table row, with its caption, body text, list subtitle,
 * creation time, work order number and server id, reason and a shown flag. createServerAlert
 * builds an alert from a reason and fills in the work order fields. The public constructor leaves
 * those fields unset, so getSystemNotificationTitle falls back to the caption when no reason is
 * stored. findMostImportantServerAlert picks one alert from a list by creation time.
 */
package com.mibetro.alert;

import com.mibetro.common.Tools;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DatabaseTable
public class ServerAlert {
    private static final String TAG = "BaseAlert";

    /**
     * These column names are bound to the id, shown and created fields through columnName, so
     * queries can refer to those columns by these constants.
     */
    public static final String ID_FIELD = "id";
    public static final String SHOWN_FIELD = "shown";
    public static final String CREATED_DATE_FIELD = "created";

    public static final int NOT_ASSIGNED = 0;
    public static final int SECONDARY = 1;
    public static final int PRIMARY = 2;


    /**
     * ORMLite generates this when the row is inserted; until then it keeps the int default of 0.
     */
    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    private int _id;

    @DatabaseField
    private String _caption;
    @DatabaseField
    private String _text;
    @DatabaseField
    private String _alertListSubtitle;
    @DatabaseField(columnName = CREATED_DATE_FIELD)
    private long _creationDate;

    @DatabaseField
    private int _woServerId;

    @DatabaseField
    private ServerAlertReason _serverAlertReason;
    @DatabaseField
    private String _woNumber;

    @DatabaseField(columnName = SHOWN_FIELD)
    private boolean _wasShown;

    // ORMLite needs a no-arg constructor
    @SuppressWarnings("unused")
    private ServerAlert() {
    }

    public ServerAlert(String caption, String text, String alertListSubtitle) {
        _caption = caption;
        // Stamped from the system clock rather than CurrentTimeProvider; the private no-arg
        // constructor leaves it for ORMLite to fill from the stored row.
        _creationDate = System.currentTimeMillis();
        _alertListSubtitle = alertListSubtitle;
        _text = text;
    }

    public static ServerAlert createServerAlert(ServerAlertReason reason, String text, int woServerId, String woNumber) {
        // With a work order number, the caption names it: woNumber "W-17" gives "Alert for W-17".
        // With a null or empty number, the reason's displayable name is used instead, and that
        // name is the subtitle in both cases. reason must be non-null, since its name is always
        // read.
        String caption = Tools.isEmpty(woNumber) ? reason.getDisplayableName() : "Alert for " + woNumber;
        String alertSubtitle = reason.getDisplayableName();
        final ServerAlert result = new ServerAlert(caption, text, alertSubtitle);
        result._serverAlertReason = reason;
        result._woServerId = woServerId;
        result._woNumber = woNumber;
        return result;
    }

    public static ServerAlert findMostImportantServerAlert(List<ServerAlert> list) {
        if (list.isEmpty()) {
            return null;
        }
        // Sorts a copy so the caller's list keeps its order. The first element after sorting by
        // Tools.compare on creation time is returned, and an empty list yields null.
        ArrayList<ServerAlert> alertsToSort = new ArrayList<>(list);
        Collections.sort(alertsToSort, new Comparator<ServerAlert>() {
            @Override
            public int compare(ServerAlert o1, ServerAlert o2) {
                return Tools.compare(o1.getCreatedTime(), o2.getCreatedTime());
            }
        });
        return alertsToSort.get(0);
    }

    public String getAlertListSubtitle() {
        return _alertListSubtitle;
    }

    public String getAlertTitle() {
        return _caption;
    }

    public long getCreatedTime() {
        return _creationDate;
    }

    public int getId() {
        return _id;
    }

    public ServerAlertReason getServerAlertReason() {
        return _serverAlertReason;
    }

    public String getSystemNotificationTitle() {
        if (_serverAlertReason != null) {
            if (Tools.isEmpty(_woNumber)) {
                return _serverAlertReason.getDisplayableName();
            } else {
                // A reason whose displayable name is "X" with woNumber "W-17" gives "X for W-17".
                return _serverAlertReason.getDisplayableName() + " for " + _woNumber;
            }
        }
        return _caption;
    }

    public String getText() {
        return _text;
    }

    public String getWoNumber() {
        return _woNumber;
    }

    public int getWoServerId() {
        return _woServerId;
    }

    public boolean isWasShown() {
        return _wasShown;
    }

    public void setWasShown(boolean wasShown) {
        _wasShown = wasShown;
    }

    /**
     * @noinspection StringBufferReplaceableByString
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BaseAlert");
        sb.append("{_id=").append(_id);
        sb.append(", _caption='").append(_caption).append('\'');
        sb.append(", _text='").append(_text).append('\'');
        sb.append(", _alertListSubtitle='").append(_alertListSubtitle).append('\'');
        sb.append(", _creationDate=").append(_creationDate);
        sb.append(", _woServerId=").append(_woServerId);
        sb.append(", _serverAlertReason=").append(_serverAlertReason);
        sb.append(", _woNumber='").append(_woNumber).append('\'');
        sb.append(", _wasShown=").append(_wasShown);
        sb.append('}');
        return sb.toString();
    }
}
