/*
 * Custom-field definitions for sites, kept in their own table and reporting SITE as parent type.
 */
package com.mibetro.staticdata;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SiteCustomFieldMetaData extends BasicCustomFieldMetaData {

    @Override
    public CustomFieldParentType getParentType() {
        return CustomFieldParentType.SITE;
    }
}
