/*
 * Custom field rows stored by ORMLite that always report WORK_ORDER as their parent type.
 */
package com.mibetro.wo;

import com.mibetro.staticdata.CustomFieldParentType;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WorkOrderCustomField extends BaseCustomField {
	public WorkOrderCustomField() {
	}

	@Override
	public CustomFieldParentType getParentType() {
		return CustomFieldParentType.WORK_ORDER;
	}
}
