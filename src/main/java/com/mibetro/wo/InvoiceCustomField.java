/*
 * Custom field stored in its own table, with INVOICE as its parent type.
 */
package com.mibetro.wo;

import com.mibetro.staticdata.CustomFieldParentType;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class InvoiceCustomField extends BaseCustomField {
	@Override
	public CustomFieldParentType getParentType() {
		return CustomFieldParentType.INVOICE;
	}
}
