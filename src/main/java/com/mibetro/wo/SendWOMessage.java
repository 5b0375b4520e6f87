/*
 * Queues a work-order message carrying an address, subject, body and attachments. When it is sent,
 * fillRequest writes an es element with the work order's server id, the address, subject, actor
 * type and body, plus one child element per attachment. The same state round-trips through the
 * parcel methods in one fixed order.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.data.ActorType;

import java.util.ArrayList;
import java.util.List;

public class SendWOMessage extends BaseOfflineMessage {

	public SendWOMessage(StorageId woId, String address, String subject, String body, List<Attachment> attachments,
			ActorType actorType) {
		super(woId);

		_woStorageId = woId;
		_actorType = actorType;
		_address = address;
		_subject = subject;
		_body = body;
		_attachments = attachments;
	}

	@Override
	public String getTagName() {
		return "es";
	}

	@Override
	public void fillRequest(XmlRequest xmlRequest) {
		// The server id is looked up from the storage id each time the request is filled rather
		// than captured in the constructor.
		xmlRequest.attribute("id", getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId).getServerId());
		xmlRequest.attribute("a", _address);
		xmlRequest.attribute("s", _subject);
		xmlRequest.attribute("xa", _actorType.toInt());
		xmlRequest.text(_body);

		// Attribute a above holds the address, while each attachment becomes a nested element also
		// named a, carrying its id and its type code as xa.
		for (Attachment attachment : _attachments) {
			xmlRequest.startTag("a");
			xmlRequest.attribute("id", attachment.getId());
			xmlRequest.attribute("xa", attachment.getTypeId());
			xmlRequest.endTag("a");
		}
	}

	private SendWOMessage(ParcelReader parcelWriter) {
		super(parcelWriter);
		_woStorageId = (StorageId) parcelWriter.readSerializable();
		_actorType = (ActorType) parcelWriter.readSerializable();
		_address = parcelWriter.readString();
		_subject = parcelWriter.readString();
		_body = parcelWriter.readString();
		// Reads back the six values in the order writeToParcel writes them.
		_attachments = parcelWriter.readTypedList();
	}

	@Override
	public void writeToParcel(ParcelWriter parcelFrom) {
		super.writeToParcel(parcelFrom);
		parcelFrom.writeSerializable(_woStorageId);
		parcelFrom.writeSerializable(_actorType);
		parcelFrom.writeString(_address);
		parcelFrom.writeString(_subject);
		parcelFrom.writeString(_body);
		parcelFrom.writeTypedList(new ArrayList<Attachment>(_attachments));
	}

	private final StorageId _woStorageId;
	private final ActorType _actorType;
	private final String _address;
	private final String _subject;
	private final String _body;
	/**
	 * The constructor stores the caller's list without copying, so changes made to that list
	 * before sending show up in the request.
	 */
	private final List<Attachment> _attachments;

}
