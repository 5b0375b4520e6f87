/*
 * Queues an offline request for one work order's details and merges the reply into local storage.
 * When the request is built it resolves the server id, choosing full or changes-only mode
 * depending on whether a full copy is stored locally or full mode is forced. The reply updates or
 * creates the work order, saves it, parses each child element, and on a full reply passes the
 * collected per-class id lists to the manager for removal of old children.
 */
package com.mibetro.wo;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.queue.RequestMode;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WODetailsMessage extends BaseOfflineMessage {
  private static final String SUPPORTED_FEATURES_ATTRIBUTE = "zs";
  private static final String SUPPORTS_START_PAUSE_NOTES = "1";
  private final StorageId _woId;
  private final boolean _enforceFull;

  private WODetailsMessage(ParcelReader parcelReader) {
    super(parcelReader);
    _woId = (StorageId) parcelReader.readSerializable();
    _enforceFull = parcelReader.readBool();
  }

  /**
   * Returns Full when forced or when no full copy of the work order is stored, and ChangesOnly
   * otherwise.
   */
  private RequestMode getRequestMode() {
    if (_enforceFull) {
      return RequestMode.Full;
    }
    return getContext().getWorkOrderManager().getFullWOByStorageId(_woId) == null? RequestMode.Full: RequestMode.ChangesOnly;
  }

  /**
   * Always forces full mode; the int argument is not read.
   */
  public WODetailsMessage(StorageId woId, int dummyUniqueId) {
    this(woId, true);
  }

  public WODetailsMessage(StorageId wrappedWoID, boolean enforceFull) {
    super(wrappedWoID);
    _woId = wrappedWoID;
    _enforceFull = enforceFull;
  }

  /**
   * A local-only id is usable only when the stored work order exists and is marked as created on
   * the server; otherwise this throws, since no server id can be sent. A server id is sent as is.
   */
  public void fillRequest(XmlRequest request) {
    ConcurrencyObject concurrencyObject = getContext().getWorkOrderManager().getAnyWOByStorageId(_woId);
    if (!_woId.isServerId() && (concurrencyObject == null || !concurrencyObject.isCreatedOnServer())) {
      throw new RuntimeException("WorkOrder Server ID for ID " + _woId + " was not found. WO = " + concurrencyObject);
    }
    request.attribute("id", _woId.isServerId()? _woId.getId(): concurrencyObject.getServerId());
    request.addRm(getRequestMode());
    request.attribute(SUPPORTED_FEATURES_ATTRIBUTE, SUPPORTS_START_PAUSE_NOTES);
  }

  public String getTagName() {
    return "w";
  }

  /**
   * If no work order is stored for the id, a new one is created with the server id from the
   * response before any update is applied.
   */
  public void handleResponse(XmlResponseElement originalResponse) {
    super.handleResponse(originalResponse);
    WorkOrderManager manager = getContext().getWorkOrderManager();
    RequestMode rm = originalResponse.getRm();
    String rs = originalResponse.getAttributeValue("rs");
    int id = originalResponse.getIntAttribute("id");
    WorkOrder wo = manager.getAnyWOByStorageId(_woId);
    if (wo == null) {
      Log.i(TAG, "Creating WO "+id);
      wo = new WorkOrder();
      wo.setServerId(id);
    }
    // The update runs unless rs is the empty string; only a full reply marks the work order full.
    if (!"".equals(rs)) {
      wo.updateFromXml(originalResponse, WorkOrder.WOResponseMode.WO_DETAILS);
      if (rm.isFull()) {
        wo.setFull();
      }
    }
    // The work order is saved before its children are parsed, so the children are handled against
    // a saved parent.
    manager.saveWorkOrderToDB(wo);
    // Every known child class gets an empty list up front, so parseWoChild can fill the list for
    // any class and each class is passed on in the removal step.
    Map<Class<? extends WOChild>, List<Integer>> idsToDelete = new HashMap<Class<? extends WOChild>, List<Integer>>();
    for (Class clazz: WorkOrderManager.getAllKnownWoChildClasses()) {
      idsToDelete.put(clazz, new ArrayList<Integer>());
    }

    Iterable<XmlResponseElement> children = originalResponse.getChildren();
    for (XmlResponseElement child : children) {
      manager.parseWoChild(child, wo, idsToDelete);
    }
    // Removal runs only for full replies; a changes-only reply leaves existing children untouched.
    if (rm.isFull()) {
      StringBuilder sb = new StringBuilder();
      for (Class clz: idsToDelete.keySet()) {
        sb.append(clz.getSimpleName()).append(", ");
      }
      Log.d(TAG, "Removing children of classes: " + sb);
      for (Map.Entry<Class<? extends WOChild>, List<Integer>> entry: idsToDelete.entrySet()) {
        manager.removeOldWoChildren(wo, entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Order must match the private parcel constructor: id, then the force flag.
   */
  public void writeToParcel(ParcelWriter parcelWriter) {
    super.writeToParcel(parcelWriter);
    parcelWriter.writeSerializable(_woId);
    parcelWriter.writeBool(_enforceFull);
  }
}
