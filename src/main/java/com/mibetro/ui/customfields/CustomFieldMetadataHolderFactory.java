/*
 * Builds CustomFieldMetaDataHolder instances from either general custom field metadata or
 * equipment attributes.
 */
package com.mibetro.ui.customfields;

import com.mibetro.staticdata.BasicCustomFieldMetaData;
import com.mibetro.staticdata.EquipmentAttribute;

public class CustomFieldMetadataHolderFactory {
	/**
	 * General metadata supplies its own max length and server id, and the required flag stays
	 * false.
	 */
	public static CustomFieldMetaDataHolder getMetaDataHolder(BasicCustomFieldMetaData meta) {
		CustomFieldMetaDataHolder res = new CustomFieldMetaDataHolder();
		res.setDataType(meta.getType());
		res.setDisplayableName(meta.getDisplayableName());
		res.setMaxLength(meta.getMaxLength());
		res.setValues(meta.getValues());
		res.setDescriptorId(meta.getServerId());
		return res;
	}

	private static final int MAX_EQUIPMENT_ATTRIBUTE_LENGTH = 256;

	/**
	 * Equipment attributes get a fixed max length of 256 and their own required flag, but no
	 * descriptor id is set, so it stays 0.
	 */
	public static CustomFieldMetaDataHolder getMetaDataHolder(EquipmentAttribute attr) {
		CustomFieldMetaDataHolder res = new CustomFieldMetaDataHolder();
		res.setDataType(attr.getType());
		res.setDisplayableName(attr.getDisplayableName());
		res.setMaxLength(MAX_EQUIPMENT_ATTRIBUTE_LENGTH);
		res.setValues(attr.getValues());
		res.setRequired(attr.isRequired());
		return res;


	}

}
