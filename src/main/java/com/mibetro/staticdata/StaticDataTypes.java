/*
 * Keeps a two-way registry between one-letter request codes and record classes, filled once by the
 * static block. It turns a string of codes, or the whole registry, into StaticDataMessage
 * instances. The code a request sends in its id attribute is also the child tag that
 * handleResponse reads back.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticDataTypes {
	private static final String TAG = "StaticDataTypes";

	/**
	 * Only registerRequestType writes these maps, and only from the static initializer, so after
	 * class loading they are only read.
	 */
	private static final Map<Class<? extends StaticData>, String> _clazzToType = new HashMap<Class<? extends StaticData>, String>();
	private static final Map<String, Class<? extends StaticData>> _typeToClazz = new HashMap<String, Class<? extends StaticData>>();

	public static <T extends StaticData> String getRequestType(final Class<T> clazz) {
		return _clazzToType.get(clazz);
	}

	/**
	 * A code registered twice would map to the last class; every code and class registered below
	 * is distinct.
	 */
	private static <T extends StaticData> void registerRequestType(final String requestType, final Class<T> clazz) {
		_clazzToType.put(clazz, requestType);
		_typeToClazz.put(requestType, clazz);
	}

	/**
	 * Each character is one code. For example, "pa" yields messages for Priority then
	 * ActionReason, in that order. Unknown letters are logged and skipped, a repeated letter gives
	 * two messages, and an empty string gives an empty list.
	 */
	public static Iterable<StaticDataMessage<? extends StaticData>> buildMessages(final String classTypes) {
		final List<StaticDataMessage<? extends StaticData>> messages = new ArrayList<StaticDataMessage<? extends StaticData>>();
		for (int start = 0; start < classTypes.length(); ++start) {
			final String str = Character.toString(classTypes.charAt(start));
			final Class<? extends StaticData> clazz = _typeToClazz.get(str);
			if (clazz != null) {
				messages.add(new StaticDataMessage(clazz));
			} else {
				Log.e(TAG, "Unknown static data type: " + str);
			}
		}
		return messages;
	}

	/**
	 * One message per registered class, twenty in all, in HashMap key order rather than
	 * registration order.
	 */
	public static Iterable<StaticDataMessage<? extends StaticData>> buildMessages(final boolean forceFull) {
		final List<StaticDataMessage<? extends StaticData>> messages = new ArrayList<StaticDataMessage<? extends StaticData>>();
		for (Class<? extends StaticData> clazz : _clazzToType.keySet()) {
			messages.add(new StaticDataMessage(clazz, forceFull));
		}
		return messages;
	}

	static {
		registerRequestType("p", Priority.class);
		registerRequestType("r", RepairCode.class);
		registerRequestType("i", WoItemDisposition.class);
		registerRequestType("a", ActionReason.class);
		registerRequestType("c", WOCustomFieldMetaData.class);
		registerRequestType("t", EquipmentAttribute.class);
		registerRequestType("w", WorkFlowSettings.class);
		registerRequestType("s", SubType.class);
		registerRequestType("f", SiteCustomFieldMetaData.class);
		registerRequestType("g", FlatRateCategory.class);
		registerRequestType("m", Terminology.class);
		registerRequestType("v", ConfigElement.class);
		registerRequestType("n", InvoiceStatus.class);
		registerRequestType("o", InvoiceCustomFieldMetaData.class);
		registerRequestType("y", PaymentMethod.class);
		registerRequestType("x", TaxCode.class);
		registerRequestType("z", TaxItem.class);
		registerRequestType("b", InvoiceClass.class);
		registerRequestType("d", UserSettings.class);
		registerRequestType("e", Specialty.class);
	}
}
