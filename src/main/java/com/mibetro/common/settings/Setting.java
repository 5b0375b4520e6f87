/*
 * A key/value row for user settings, mapped by ORMLite with the key as the primary id column and
 * the value stored as raw bytes.
 */
package com.mibetro.common.settings;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class Setting {
	public static final String KEY_FIELD = "key";
	@DatabaseField(id = true, columnName = KEY_FIELD)
	private String _key;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] _value;

	public Setting() {
	}

	public byte[] getValue() {
		return _value;
	}

	public Setting(String key, byte[] value) {
		_key = key;
		_value = value;
	}


}
