/*
 * Sends the server ids of a list of employees as one comma-separated value. The attribute name
 * "xe" is kept by the single-attribute base class, which parcels its own state before the typed
 * list.
 */
package com.mibetro.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.filters.SingleAttributeMessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.wo.create.EmployeeInfo;

import java.util.List;

public class FilterByAssignedEmployeeIds extends SingleAttributeMessageFilter {
	private final List<EmployeeInfo> _assignedList;

	public FilterByAssignedEmployeeIds(List<EmployeeInfo> assignedList) {
		super("xe");
		_assignedList = assignedList;
	}

	@SuppressWarnings("unused")
  public FilterByAssignedEmployeeIds(ParcelReader in) {
	  super(in);
	  _assignedList = in.readTypedList();
  }

  @Override
	public void toXml(BaseContext context, XmlRequest request) {
		request.attribute(getXmlAttributeName(),
				getAssignedIdsString());
	}
	
	/**
	 * Appends each id with a trailing comma and then drops the last comma, so ids 5 and 9 give
	 * "5,9," and then "5,9". An empty list returns an empty string.
	 */
	private String getAssignedIdsString() {
		StringBuilder builder = new StringBuilder();
		for (EmployeeInfo employee : _assignedList) {
			builder.append(employee.getServerId());
			builder.append(',');
		}
		if (builder.length() > 0) {
			return builder.substring(0, builder.length() - 1);
		} else {
			return ""; 
		}
	}

  @Override
  public void writeToParcel(ParcelWriter dest) {
    super.writeToParcel(dest);
    dest.writeTypedList(_assignedList);
  }

}
