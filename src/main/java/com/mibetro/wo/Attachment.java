/*
 * Snapshot of a document or a picture note in a form that can be attached to an outgoing message.
 * The two static factories copy an id, a type code, a name and a date from the source, and the
 * fields round-trip through writeToParcel and the private reading constructor in one fixed order.
 */
package com.mibetro.wo;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

import java.io.Serializable;

public class Attachment implements MibetroParcelable, Serializable {

	/**
	 * Kept private so instances come only from the two factories or the parcel constructor.
	 */
	private Attachment() {

	}

	public static Attachment fromDocument(Document document) {
		Attachment result = new Attachment();
		result.setId(document.getId());
		// Type code 26 marks document-based attachments; SendWOMessage sends it as the xa
		// attribute of each attachment element.
		result.setTypeId(26);
		result.setDisplayableName(document.getDisplayableName());
		result.setDate(document.getDateCreated());
		return result;
	}
	
	public static Attachment fromNote(WONote note) {
		// Any media type other than PICTURE throws IllegalStateException before an instance is
		// built.
		if (note.getMediaType() != WONote.MediaType.PICTURE) {
			throw new IllegalStateException("Only picture note can be attached.");
		}
		Attachment result = new Attachment();
		result.setId(note.getServerId());
		result.setTypeId(27);
		result.setDisplayableName(note.getNoteText());
		result.setDate(note.getLastUpdate());
		// The prefix carries its own leading space, so a note whose displayable name is N yields "
		// by N".
		result.setSignedBy(" by " + note.getDisplayableName());
		return result;
	}

	private int _id;
	private int _typeId;
	private String _displayableName;
	private long _date;
	private String _signedBy;

	public long getDate() {
		return this._date;
	}

	public String getDisplayableName() {
		return this._displayableName;
	}

	public int getId() {
		return this._id;
	}

	public String getSignedBy() {
		return this._signedBy;
	}

	public int getTypeId() {
		return this._typeId;
	}

	public void setDate(long date) {
		this._date = date;
	}

	public void setDisplayableName(String displayableName) {
		this._displayableName = displayableName;
	}

	public void setId(int id) {
		this._id = id;
	}

	public void setSignedBy(String signedBy) {
		this._signedBy = signedBy;
	}

	public void setTypeId(int typeId) {
		this._typeId = typeId;
	}

	@Override
	public void writeToParcel(ParcelWriter parcelFrom) {
		parcelFrom.writeInt(_id);
		parcelFrom.writeInt(_typeId);
		parcelFrom.writeString(_displayableName);
		parcelFrom.writeLong(_date);
		parcelFrom.writeString(_signedBy);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * alone misaligns every later value.
	 */
	private Attachment(ParcelReader parcelWriter) {
		_id = parcelWriter.readInt();
		_typeId = parcelWriter.readInt();
		_displayableName = parcelWriter.readString();
		_date = parcelWriter.readLong();
		_signedBy = parcelWriter.readString();
	}


}
