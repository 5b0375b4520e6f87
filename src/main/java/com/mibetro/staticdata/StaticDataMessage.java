/*
 * Queued offline request that syncs one record class with the server into the local tables.
 * fillRequest asks for 'f' when forced or when the local table is empty, and for 'c' otherwise.
 * handleResponse clears the table on an 'f' reply, applies each child's insert, modify or delete
 * by server id, bulk-saves the inserted and modified rows, then notifies the manager's observers.
 * The class and force flag go into the parcel, so a stored message can be rebuilt.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.wo.RecordStatus;

import java.util.ArrayList;

public class StaticDataMessage<T extends StaticData> extends BaseOfflineMessage {
	private final Class<T> _clazz;
	private final boolean _forceFull;

	public StaticDataMessage(final Class<T> clazz) {
		this(clazz, false);
	}

	public StaticDataMessage(final Class<T> clazz, final boolean forceFull) {
		super((StorageId) null);
		_clazz = clazz;
		_forceFull = forceFull;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, after the base part.
	 */
	private StaticDataMessage(ParcelReader p) {
		super(p);
		_clazz = p.readSerializedClassObject();
		_forceFull = p.readBool();
	}

	@Override
	public void fillRequest(final XmlRequest request) {
		final StaticDataDbHelper helper = new StaticDataDbHelper(getContext().getDBHelper());
		final boolean typeEmpty = helper.isTypeEmpty(_clazz);
		request.attribute("rm", !_forceFull && !typeEmpty ? 'c' : 'f');
		request.attribute("id", StaticDataTypes.getRequestType(_clazz));
	}

	@Override
	public String getTagName() {
		return "ds";
	}

	@Override
	public void handleResponse(final XmlResponseElement response) {
		super.handleResponse(response);
		final StaticDataDbHelper helper = new StaticDataDbHelper(getContext().getDBHelper());
		String xmlTag = StaticDataTypes.getRequestType(_clazz);
		response.requireStartTag("ds");
		if ("f".equals(response.getAttributeValue("rm"))) {
			// Deleting every stored row first makes records missing from a full reply disappear
			// locally.
			helper.deleteAllFromDB(_clazz);
		}
		ArrayList<T> loadedData = new ArrayList<T>();
		for (XmlResponseElement child : response.getChildren(xmlTag)) {
			int id = child.getIntAttribute("id");
			RecordStatus rs = RecordStatus.of(child);
			switch (rs) {
				case Inserted:
				case Modified:
					// Reuses the stored row when one has this server id; otherwise it creates a
					// new instance.
					StaticData data = helper.getByServerId(id, _clazz);
					if (data == null) {
						data = Tools.newInstance(_clazz);
					}
					data.updateFromXml(child);
					loadedData.add((T) data);
					break;
				case Deleted:
					helper.deleteFromDB(id, _clazz);
					break;
				default:
					// Any other status throws before bulkSaveToDB, so none of the loaded rows are
					// saved, although earlier deletes have already run.
					throw new RuntimeException("unsupported @rs status: " + rs);
			}
		}
		helper.bulkSaveToDB(loadedData, _clazz);
		getContext().getStaticData().fireStaticDataChanged(_clazz);
	}

	@Override
	public void writeToParcel(ParcelWriter w) {
		super.writeToParcel(w);
		
		w.writeSerializedClassObject(_clazz);
		w.writeBool(_forceFull);
	}
}
