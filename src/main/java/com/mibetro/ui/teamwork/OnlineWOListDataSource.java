/*
 * Supplies the online list data source for OnlineWorkOrder records. createMessage gives the base
 * class a fresh OnlineWOListMessage, which is a SimpleOnlineListMessage typed to OnlineWorkOrder,
 * and the ParcelReader constructor lets the base class restore its state.
 */
package com.mibetro.ui.teamwork;

import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.wo.OnlineWorkOrder;

public class OnlineWOListDataSource extends BaseOnlineListDataSource<OnlineWorkOrder, OnlineWOListDataSource.OnlineWOListMessage>{

	public OnlineWOListDataSource(){}

	public OnlineWOListDataSource(ParcelReader parcelReader) {
		super(parcelReader);
	}

	@Override
	public OnlineWOListMessage createMessage() {
		return new OnlineWOListMessage();
	}

	public static class OnlineWOListMessage extends SimpleOnlineListMessage<OnlineWorkOrder>{

		public OnlineWOListMessage() {
			super("owl", OnlineWorkOrder.class, "w");
		}
	}
}
