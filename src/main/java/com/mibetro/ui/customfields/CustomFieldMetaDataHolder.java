/*
 * Describes one custom field: its name, type, string length limit, server descriptor id, required
 * flag and allowed values. It is written to and read from the MibetroParcelable parcel reader and
 * writer in a fixed field order.
 */
package com.mibetro.ui.customfields;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.staticdata.CustomFieldType;

public class CustomFieldMetaDataHolder implements MibetroParcelable {
	// name that user sees.
	private String _displayableName;
	// type
	private CustomFieldType _dataType;
	// max string length (only for String)
	private int _maxLength;
	// server ID (for custom field value classes)
	private int _descriptorId;
	// allowed values (only for Picklist)
	private String[] _values = new String[0];

	/**
	 * Stays false unless set; in the factory, only equipment attributes set it.
	 */
	private boolean _isRequired = false;

	public CustomFieldMetaDataHolder() {

	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: name, type, max length,
	 * descriptor id, required flag, values. A change to either side must be mirrored in the other.
	 */
	private CustomFieldMetaDataHolder(ParcelReader reader) {
		_displayableName = reader.readString();
		// The type is stored as text and converted back with valueOf, which throws for text that
		// is not a constant name.
		_dataType = CustomFieldType.valueOf(reader.readString());
		_maxLength = reader.readInt();
		_descriptorId = reader.readInt();
		_isRequired = reader.readBool();
		_values = reader.readStringArray();
	}

	public CustomFieldType getDataType() {
		return _dataType;
	}

	public int getDescriptorId() {
		return _descriptorId;
	}

	public String getDisplayableName() {
		return _displayableName;
	}

	public int getMaxLength() {
		return _maxLength;
	}

	public String[] getValues() {
		return _values;
	}

	public boolean isRequired() {
		return _isRequired;
	}

	public void setDataType(CustomFieldType dataType) {
		_dataType = dataType;
	}

	public void setDescriptorId(int descriptorId) {
		_descriptorId = descriptorId;
	}

	public void setDisplayableName(String displayableName) {
		_displayableName = displayableName;
	}

	public void setMaxLength(int maxLength) {
		_maxLength = maxLength;
	}

	public void setRequired(boolean isRequired) {
		_isRequired = isRequired;
	}

	public void setValues(String[] values) {
		_values = values;
	}

	@Override
	public void writeToParcel(ParcelWriter writer) {
		writer.writeString(_displayableName);
		// The type must be non-null here, since toString is called on it.
		writer.writeString(_dataType.toString());
		writer.writeInt(_maxLength);
		writer.writeInt(_descriptorId);
		writer.writeBool(_isRequired);
		writer.writeStringArray(_values);
	}
}
