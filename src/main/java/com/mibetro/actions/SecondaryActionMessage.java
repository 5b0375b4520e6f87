/*
 * Queued offline message that reports a secondary action by the current user on a work order. The
 * constructor captures the work order's local id, the previous secondary status, the action and
 * the timestamp, and the location and distance are added later. The fields are written to and read
 * back from a parcel in the same order. fillRequest builds a "ws" element and looks the work order
 * up by local id when the message is sent, to get its server id and concurrency id.
 */
package com.mibetro.actions;

import android.location.Location;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.gps.GpsMessageHelper;
import com.mibetro.wo.WorkOrder;

/* Secondary action message: reports a secondary status change of the current user on a WO
 (e.g. EnRoute, Start and Pause), together with the previous secondary status and an optional location.
 */
public class SecondaryActionMessage extends BaseOfflineMessage {
    private final ActionType _action;
    private final int _localId;
    private final long _timeStamp;
    /**
     * Read in the constructor from the current user's secondary status, so the message must be
     * created before that status changes.
     */
    private final int _oldStatusId;
    private Double _distance = null;
    private Location _location = null;

    public SecondaryActionMessage(WorkOrder wo,
                                  ActionType actionType,
                                  long timeStamp
    ) {
        super(wo.getStorageId());
        _localId = wo.getLocalId();
        _oldStatusId = wo.getCurrentUserSecondaryStatus().getStatusId();
        _action = actionType;
        _timeStamp = timeStamp;
    }


    /**
     * The write order must match the read order in the parcel constructor, field for field.
     */
    @Override
    public void writeToParcel(ParcelWriter out) {
        super.writeToParcel(out);
        out.writeInt(_oldStatusId);
        out.writeSerializable(_action);
        out.writeLong(_timeStamp);
        out.writeInt(_localId);
        out.writeSerializable(_distance);
        out.writeParcelable(_location, 0);

    }


    /**
     * Reads the fields back in the order writeToParcel wrote them; the distance and location may
     * come back null.
     */
    private SecondaryActionMessage(final ParcelReader in) {
        super(in);
        _oldStatusId = in.readInt();
        _action = (ActionType) in.readSerializable();
        _timeStamp = in.readLong();
        _localId = in.readInt();
        _distance = (Double) in.readSerializable();
        _location = (Location) in.readParcelable();
    }


    @Override
    public void fillRequest(XmlRequest ws) {
        // The work order is resolved when the message is sent, so the server id and concurrency id
        // are the ones current at sending rather than at queuing.
        final ConcurrencyObject woObject = getContext().getWorkOrderManager().getWOByLocalId(_localId);
        ws.attribute("id", woObject.getServerId());
        ws.attribute("t", _action.getCode());

        // The action code is the server's single character; for example SECONDARY_END sends the
        // same code as PAUSE.
        ws.attributeServerTime("d", _timeStamp);
        ws.attribute("cid", woObject.getConcurrencyId());
        ws.attribute("s", String.valueOf(_oldStatusId));
        // The distance and location attributes are written only when set.
        if (_distance != null) {
            ws.attribute("dl", _distance.doubleValue());
        }

        if (_location != null) {
            GpsMessageHelper.addLocationAttrs(ws, _location, "g");
        }
    }


    @Override
    public String getTagName() {
        return "ws";
    }


    @Override
    public void handleResponse(XmlResponseElement response) {
        super.handleResponse(response);
    }

    /**
     * A null location ignores the distance entirely, and a null distance with a location keeps the
     * earlier distance.
     */
    public void setLocationAndDistance(Location  location, Double distance) {
        /* A null location leaves the stored location and distance unchanged */
        if (location != null) {
            _location = location;
            if (distance != null) {
                _distance = distance;
            }
        }
    }


}
