/*
 * Pairs each work order child type from Types with the short tag that marks it in hashes.
 * getTagByType scans the constants for the matching Types value. It logs and then throws when no
 * constant matches, so every Types value passed in must have an entry here.
 */
package com.mibetro.wo;

import com.mibetro.common.Log;
import com.mibetro.data.Types;

import java.io.Serializable;

/**
 * Matches WO children/sub objects interface method types with tags used in hashes.
 */
public enum WoChildCode implements Serializable {
	NOTE("n", Types.WO_NOTES),
	CUSTOM_FIELD("cf", Types.WO_CUSTOM_FIELDS),
	WO_ITEM("i", Types.WO_ITEMS),
	INVOICE_ITEM("c", Types.WO_INVOICE_ITEMS),
	INVOICE_GROUP("ug", Types.WO_INVOICE_GROUPS),
	;

	private static final String TAG = "WoChildCodes";

	private final String _tag;
	private final Types _code;

	WoChildCode(String tag, Types code) {
		_tag = tag;
		_code = code;
	}

	public static String getTagByType(Types type) {
		for (WoChildCode item : WoChildCode.values()) {
			if (item.getCode() == type) {
				return item.getTag();
			}
		}
		Log.e(TAG + " getTagByType", "not supported by WoChildCodes");
		throw new RuntimeException("WoChildCodesStorage Type " + type.getType() + " is not supported by WoChildCodes");
	}

	public Types getCode() {
		return _code;
	}

	public String getTag() {
		return _tag;
	}
}
