/*
 * Adds a descriptor id and a string value to a work-order child for custom fields. Subclasses name
 * the parent type, and the actor type id is derived from it; XML updates read xd and v after the
 * common child fields.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.staticdata.CustomFieldParentType;
import com.j256.ormlite.field.DatabaseField;

public abstract class BaseCustomField extends WOChild {
	public static final String DESCRIPTOR_ID_FIELD = "descriptorId";

	@DatabaseField
	private String _value;
	@DatabaseField(columnName = DESCRIPTOR_ID_FIELD)
	private int _descriptorId;

	public abstract CustomFieldParentType getParentType();
	public final int getActorTypeId() {
		return getParentType().getActorType().toInt();
	}

	public int getDescriptorId() {
		return _descriptorId;
	}

	public String getValue() {
		return _value;
	}

	public void setDescriptorId(int descriptorId) {
		_descriptorId = descriptorId;
	}

	public void setValue(String value) {
		_value = value;
	}

	@Override
	public void updateFromXmlResponse(XmlResponseElement responseElement) {
		super.updateFromXmlResponse(responseElement);
		// Runs after the base update, so the common fields and deleted flag are already refreshed
		// when these two attributes are read.
		_descriptorId = responseElement.getIntAttribute("xd");
		_value = responseElement.getAttributeValue("v");		
	}
}
