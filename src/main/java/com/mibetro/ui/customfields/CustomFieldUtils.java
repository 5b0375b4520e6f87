/*
 * Turns stored custom field strings into display text and converts date and time strings to
 * milliseconds for editors. It also looks up a work order's stored custom field rows by descriptor
 * id. All lookups share the query in getCustomFieldByDescriptorId, through typed wrappers and
 * through a metadata-driven entry that picks the entity class from the parent type.
 */
package com.mibetro.ui.customfields;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Tools;
import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.staticdata.BasicCustomFieldMetaData;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.wo.BaseCustomField;
import com.mibetro.wo.InvoiceCustomField;
import com.mibetro.wo.SiteCustomField;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderCustomField;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper functions for custom fields.
 */
public class CustomFieldUtils {

	/**
	 * Empty input gives "", and a null type returns the value untouched. BOOL maps "1" to Yes and
	 * anything else to No, and MONEY is formatted through BigDecimal and Tools.formatMoney. All
	 * other values, including money text that BigDecimal rejects, are trimmed.
	 */
	public static String getDisplayableValue(String value, CustomFieldType fieldType) {
		if (Tools.isEmpty(value))
			return "";

		if (fieldType == null)
			return value;

		switch (fieldType) {
			case BOOL:
				return "1".equals(value) ? "Yes" : "No";
			case MONEY:
				try {
					BigDecimal money = new BigDecimal(value);
					return Tools.formatMoney(money);
				} catch (NumberFormatException nfe) {
					return value.trim();
				}
		}
		return value.trim();
	}

	/**
	 * Uses the same pattern as getDateValueForEdit, so text produced here parses back there.
	 */
	public static String formatDateValue(long milliseconds) {
		return new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date(milliseconds));
	}

	public static String formatTimeValue(long milliseconds) {
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(milliseconds));
	}

	/**
	 * Matches rows for the given work order and descriptor id that are not marked deleted, and
	 * returns the first one cast to the requested class without a check.
	 */
	public static <T extends BaseCustomField> T getCustomFieldByDescriptorId(CommonPersistenceHelper dbHelper,
																			 WorkOrder wo, int descriptorId, Class<T> tClass) {
		QueryBuilder queryBuilder = dbHelper.queryBuilder(tClass);
		queryBuilder.where()
				.eq("workOrder_id", wo)
				.and().eq("descriptorId", descriptorId)
				.and().eq("deleted", Boolean.FALSE);
		return (T) queryBuilder.queryForFirst();
	}

	public static BaseCustomField getCustomFieldByMetadata(
			CommonPersistenceHelper dbHelper, WorkOrder wo, BasicCustomFieldMetaData metaData) {
		if (dbHelper == null) {
			throw new IllegalArgumentException("dbHelper is null");
		}
		if (wo == null) {
			throw new IllegalArgumentException("wo is null");
		}
		if (metaData == null) {
			throw new IllegalArgumentException("metaData is null");
		}
		// The entity class comes from the metadata's parent type, so this one entry point serves
		// the different custom field kinds.
		return CustomFieldUtils.getCustomFieldByDescriptorId(dbHelper, wo, metaData.getServerId(), metaData.getParentType().getValueClass());
	}

	/**
	 * Empty or unparsable text falls back to the current local time. Parsing with a ParsePosition
	 * returns null on failure instead of throwing, and any text after a matching prefix is
	 * ignored.
	 */
	public static long getDateValueForEdit(String value) {
		if (Tools.isEmpty(value)) return CurrentTimeProvider.currentLocalTime();
		Date date = new SimpleDateFormat("M/d/yyyy", Locale.US).parse(value, new ParsePosition(0));
		// if parsing error occurred we set to current date as default.
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar.getTimeInMillis();
		}
		return CurrentTimeProvider.currentLocalTime();
	}

	public static InvoiceCustomField getInvoiceCustomFieldByDescriptorId(CommonPersistenceHelper dbHelper, WorkOrder wo, int descriptorId) {
		return getCustomFieldByDescriptorId(dbHelper, wo, descriptorId, InvoiceCustomField.class);
	}

	public static SiteCustomField getSiteCustomFieldByDescriptorId(CommonPersistenceHelper dbHelper, WorkOrder wo, int descriptorId) {
		return getCustomFieldByDescriptorId(dbHelper, wo, descriptorId, SiteCustomField.class);
	}

	/**
	 * Follows the same fallback rules as getDateValueForEdit; a parsed value holds only the time
	 * of day, on the formatter's default day rather than today.
	 */
	public static long getTimeValueForEdit(String value) {
		if (Tools.isEmpty(value)) return CurrentTimeProvider.currentLocalTime();
		Date date = new SimpleDateFormat("h:mm a", Locale.US).parse(value, new ParsePosition(0));
		// if parsing error occurred we set to current time as default.
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar.getTimeInMillis();
		}
		return CurrentTimeProvider.currentLocalTime();
	}

	public static WorkOrderCustomField getWoCustomFieldByDescriptorId(CommonPersistenceHelper dbHelper, WorkOrder wo, int descriptorId) {
		return getCustomFieldByDescriptorId(dbHelper, wo, descriptorId, WorkOrderCustomField.class);
	}

	/**
	 * Unlike getDisplayableValue, only BOOL is mapped here and other values come back untrimmed; a
	 * missing row or a null value gives "N/A".
	 */
	public static String formatValue(BasicCustomFieldMetaData metaData,
			BaseCustomField customField) {
		if (customField == null) {
			return "N/A";
		}
		String displayableValue = customField.getValue();
		if (displayableValue == null) {
			return "N/A";
		} else if (metaData.getType() == CustomFieldType.BOOL) {
			displayableValue = "1".equals(displayableValue) ? "Yes" : "No";
		}
		return displayableValue;
	}

	/**
	 * Throws IllegalArgumentException through getCustomFieldByMetadata if any argument is null.
	 */
	public static String formatValue(CommonPersistenceHelper dbHelper, WorkOrder wo, BasicCustomFieldMetaData metaData) {
		return formatValue(metaData, getCustomFieldByMetadata(dbHelper, wo, metaData));
	}

}
