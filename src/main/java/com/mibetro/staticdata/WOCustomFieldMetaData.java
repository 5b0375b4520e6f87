/*
 * Custom field metadata table whose fields always report work orders as their parent type.
 */
package com.mibetro.staticdata;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WOCustomFieldMetaData extends BasicCustomFieldMetaData {
    @Override
    public CustomFieldParentType getParentType() {
        return CustomFieldParentType.WORK_ORDER;
    }
}
