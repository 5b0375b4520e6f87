/*
 * Holds one server-side document's metadata. parseFromXml fills it from a response element's short
 * attribute names after the base class parses its own part. writeToParcel and the private
 * ParcelReader constructor copy the same fields, base-class state first, in one fixed order.
 * getDisplayableName and setDisplayableName override base-class methods; the rest are plain
 * accessors.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class Document extends BaseOnlineListDataObject implements MibetroParcelable {

	private int id;
	private String mimeType;
	private long dateCreated;
	private String displayableName;
	private String extension;
	private long fileSize;
	private String fileName;
	private int typeId;

	public Document() {
		super();
	}

	public long getDateCreated() {
		return this.dateCreated;
	}

	@Override
	public String getDisplayableName() {
		return this.displayableName;
	}

	public String getExtension() {
		return this.extension;
	}

	public String getFileName() {
		return this.fileName;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public int getId() {
		return this.id;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public int getTypeId() {
		return this.typeId;
	}

	@Override
	public void parseFromXml(XmlResponseElement responseElement) {
		super.parseFromXml(responseElement);
		// Missing id and xt attributes fall back to 0, while the text attributes are stored
		// exactly as returned.
		this.id = responseElement.getIntAttribute("id", 0);
		this.dateCreated = responseElement.getDateAttribute("dt");
		this.displayableName = responseElement.getAttributeValue("d");
		this.fileName = responseElement.getAttributeValue("f");
		this.mimeType = responseElement.getAttributeValue("t");
		this.extension = responseElement.getAttributeValue("e");
		// An absent s attribute gives size 0. A present but non-numeric value makes Long.parseLong
		// throw NumberFormatException, after the fields above are set and before typeId is.
		this.fileSize = responseElement.getAttributeValue("s") == null ? 0L : Long
				.parseLong(responseElement.getAttributeValue("s"));
		this.typeId = responseElement.getIntAttribute("xt", 0);
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Override
	public void setDisplayableName(String displayableName) {
		this.displayableName = displayableName;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	@Override
	public void writeToParcel(ParcelWriter parcelWriter) {
		// The base class writes first, so the reader constructor can pass the same reader to super
		// before reading these fields.
		super.writeToParcel(parcelWriter);
		parcelWriter.writeInt(id);
		parcelWriter.writeLong(dateCreated);
		parcelWriter.writeString(displayableName);
		parcelWriter.writeString(fileName);
		parcelWriter.writeString(mimeType);
		parcelWriter.writeString(extension);
		parcelWriter.writeLong(fileSize);
		parcelWriter.writeInt(typeId);
	}

	/**
	 * Mirrors writeToParcel field for field; a new field must be added at the same position in
	 * both.
	 */
	private Document(ParcelReader parcelReader) {
		super(parcelReader);
		id = parcelReader.readInt();
		dateCreated = parcelReader.readLong();
		displayableName = parcelReader.readString();
		fileName = parcelReader.readString();
		mimeType = parcelReader.readString();
		extension = parcelReader.readString();
		fileSize = parcelReader.readLong();
		typeId = parcelReader.readInt();
	}
}
