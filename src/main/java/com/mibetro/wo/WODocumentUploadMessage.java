/*
 * Queues an offline upload of a document attached to a work order, sent as an insert under the tag
 * "wdu". The chunk details are supplied later through setChunksInfo and are written into the
 * request together with the parent work order's server id and the display name. All three fields
 * survive a trip through a parcel in the same order.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.messages.chunks.ChunksInfo;
import com.mibetro.common.messages.chunks.UploadMessageWithChunks;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.data.Operation;

public class WODocumentUploadMessage extends BaseOfflineMessage implements UploadMessageWithChunks {
  private final StorageId _woStorageId;
  private final String _displayableName;
  /**
   * Not set by the constructor, so setChunksInfo must run before fillRequest, which calls methods
   * on it.
   */
  private ChunksInfo _chunksInfo;

  public WODocumentUploadMessage(StorageId woStorageId, String displayableName) {
    super(woStorageId);
    _woStorageId = woStorageId;
    _displayableName = displayableName;
  }

  private WODocumentUploadMessage(ParcelReader parcelReader) {
    super(parcelReader);
    _woStorageId = (StorageId) parcelReader.readSerializable();
    _displayableName = parcelReader.readString();
    _chunksInfo = (ChunksInfo) parcelReader.readSerializable();
  }

  /**
   * The id is sent as "-1" together with the insert operation; the parent id comes from the stored
   * work order, which must exist locally since its result is used without a null check.
   */
  public void fillRequest(XmlRequest request) {
    request.addRs(Operation.INSERT);
    request.attribute("id", "-1");
    request.attribute("pid", getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId).getServerId());
    request.attribute("d", _displayableName);
    request.attribute("xt", 1);
    _chunksInfo.fillRequest6x(request, "t");
  }

  public String getTagName() {
    return "wdu";
  }

  public void setChunksInfo(ChunksInfo chunksInfo) {
    _chunksInfo = chunksInfo;
  }

  /**
   * Order must match the private parcel constructor: storage id, name, then chunk details.
   */
  public void writeToParcel(ParcelWriter parcelWriter) {
    super.writeToParcel(parcelWriter);
    parcelWriter.writeSerializable(_woStorageId);
    parcelWriter.writeString(_displayableName);
    parcelWriter.writeSerializable(_chunksInfo);
  }
}
