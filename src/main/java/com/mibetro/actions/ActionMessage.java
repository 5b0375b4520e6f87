/*
 * Queues one action on a work order, such as pickup, complete or cancel, so it can be sent to the
 * server later. The constructor records the work order's local id, its status at that moment, the
 * action and a timestamp. Optional setters add the reason, repair code, previous employee,
 * location and a nested note before the message is queued. fillRequest and handleResponse both
 * look the work order up again by local id. writeToParcel and the private parcel constructor must
 * read and write the same fields in the same order.
 */
package com.mibetro.actions;

import android.location.Location;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.gps.GpsMessageHelper;
import com.mibetro.wo.WOChildUpdateMessage;
import com.mibetro.wo.WorkOrder;

import java.util.Iterator;

public class ActionMessage extends BaseOfflineMessage {

  private final int _localId;
  private final ActionType _action;
  private final int _oldStatusId;
  private final long _timeStamp;
  /**
   * Stays -1 unless setOldEmployeeId is called, and is then sent as is on a PICKUP.
   */
  private int _oldEmployeeId = -1;
  private int _repairCodeId;
  private WOChildUpdateMessage _noteMsg = null;
  private int _reasonId;
  private Double _distance = null;
  private Location _location = null;


  public ActionMessage(WorkOrder wo, ActionType action, long timeStamp) {
    super(wo.getStorageId());
    _localId = wo.getLocalId();
    _oldStatusId = wo.getStatus().getStatusId();
    _action = action;
    _timeStamp = timeStamp;
  }

  @Override
  public void fillRequest(XmlRequest request) {
    // The work order is fetched when the request is built, so the server id and concurrency id
    // sent are the current stored values rather than those at queue time.
    ConcurrencyObject wo = getContext().getWorkOrderManager().getWOByLocalId(_localId);
    request.attribute("id", wo.getServerId());
    request.attribute("t", _action.getCode());
    request.attributeServerTime("d", _timeStamp);
    request.attribute("cid", wo.getConcurrencyId());
    request.attribute("s", _oldStatusId);
    // Extra attributes depend on the action: PICKUP sends xeo, NEED_ATTN, ONHOLD and CANCEL send
    // r, and COMPLETE sends r2.
    if (_action == ActionType.PICKUP) {
      request.attribute("xeo", _oldEmployeeId);
    }
    if (_action == ActionType.NEED_ATTN || _action == ActionType.ONHOLD || _action == ActionType.CANCEL) {
      request.attribute("r", _reasonId);
    }
    if (_action == ActionType.COMPLETE) {
      request.attribute("r2", _repairCodeId);
    }
    if (_distance != null) {
      request.attribute("dl", _distance.doubleValue());
    }
    if (_location!=null) {
      GpsMessageHelper.addLocationAttrs(request, _location, "g");
    }
    if (_noteMsg != null) {
      // The nested note message needs this message's context before it can build its own request
      // element.
      _noteMsg.setContext(getContext());
      request.addChild(_noteMsg.getRequest());
    }
  }

  @Override
  public String getTagName() {
    return "wa";
  }

  @Override
  public void handleResponse(XmlResponseElement rootElement) {
    super.handleResponse(rootElement);
    WorkOrder wo = getContext().getWorkOrderManager().getWOByLocalId(_localId);
    rootElement.requireStartTag("wa");
    // A response for a different server id throws, and the concurrency id is not updated.
    if (wo.getServerId() != rootElement.getIntAttribute("id")) throw new RuntimeException("Wrong WO Server ID: " + wo.getServerId());
    // The returned concurrency id is stored and persisted with updateWO.
    wo.setConcurrencyId(rootElement.getIntAttribute("cid"));
    getContext().getWorkOrderManager().updateWO(wo);
    if (_noteMsg != null) {
      Log.d(TAG,"Note message response found");
      // When a note was sent, the response must hold exactly one "n" child. Zero children or more
      // than one throws.
      final Iterator<XmlResponseElement> it = rootElement.getChildren("n").iterator();
      if (!it.hasNext()) {
        throw new IllegalStateException("We expect to have one and only one note tag in response");
      }
      final XmlResponseElement elem = it.next();
      elem.requireStartTag("n");
      _noteMsg.handleResponse(elem);
      if (it.hasNext()) {
        throw new IllegalStateException("We expect to have one and only one note tag in response");
      }
    }

  }

  public void setLocationAndDistance(Location location, Double distanceInFeet) {
    // A null location makes the call a no-op, so a distance cannot be recorded without a location.
    // For example, (null, 12.0) leaves both fields unchanged.
    if (location == null) return;
    _location = location;
    if (distanceInFeet == null) return;
    _distance = distanceInFeet;
  }

  public void setNoteMessage(WOChildUpdateMessage message) {
    _noteMsg = message;
  }

  public void setOldEmployeeId(int oldEmployeeId) {
    _oldEmployeeId = oldEmployeeId;
  }

  public void setReasonId(int id) {
    _reasonId = id;
  }

  public void setRepairCodeId(int id) {
    _repairCodeId = id;
  }

  @Override
  public void writeToParcel(ParcelWriter dest) {
    super.writeToParcel(dest);
    dest.writeInt(_localId);
    dest.writeSerializable(_action);
    dest.writeInt(_oldStatusId);
    dest.writeLong(_timeStamp);
    dest.writeInt(_oldEmployeeId);
    dest.writeInt(_repairCodeId);
    dest.writeMibetroParcelable(_noteMsg);
    dest.writeInt(_reasonId);
    dest.writeSerializable(_distance);
    // The field order here must match the reads in the private ActionMessage(ParcelReader)
    // constructor.
    dest.writeParcelable(_location, 0);
  }

  /**
   * Rebuilds a queued message from a parcel by reading the fields back in the order writeToParcel
   * wrote them.
   */
  private ActionMessage(ParcelReader source) {
    super(source);
    _localId = source.readInt();
    _action = (ActionType)source.readSerializable();
    _oldStatusId = source.readInt();
    _timeStamp = source.readLong();
    _oldEmployeeId = source.readInt();
    _repairCodeId = source.readInt();
    _noteMsg = (WOChildUpdateMessage)source.readMibetroParcelable();
    _reasonId = source.readInt();
    _distance = (Double)source.readSerializable();
    _location = (Location)source.readParcelable();
  }


}
