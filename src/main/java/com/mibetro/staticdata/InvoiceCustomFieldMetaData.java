/*
 * Custom-field definitions for invoices, kept in their own table and reporting INVOICE as parent
 * type.
 */
package com.mibetro.staticdata;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class InvoiceCustomFieldMetaData extends BasicCustomFieldMetaData {

    @Override
    public CustomFieldParentType getParentType() {
        return CustomFieldParentType.INVOICE;
    }
}
