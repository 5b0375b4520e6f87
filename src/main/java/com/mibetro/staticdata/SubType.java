/*
 * Work-order subtype record stored through ORMLite, holding a work-order type id and a default
 * flag on top of the StaticData fields. The manager filters on the type and default columns. It is
 * filled from a sync element's t and f attributes and parcelled after the base fields, in the
 * order the parcel constructor reads them back.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.wo.WOType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SubType extends StaticData implements Displayable, MibetroParcelable {

	public static final String TYPE_FIELD = "type";
	public static final String TYPE_DEFAULT = "default";
	@DatabaseField(columnName = TYPE_FIELD) private int _woType;
	@DatabaseField(columnName = TYPE_DEFAULT) private boolean _woDefault;

	public SubType() {
	}

	public int getWoType() {
		return _woType;
	}

	/**
	 * False only for the PmRm work-order type.
	 */
	public boolean isSuitableForNewWo() {
		return _woType != WOType.PmRm.getId();
	}

	public boolean isWoDefault() {
		return _woDefault;
	}

	@Override
	public void updateFromXml(final XmlResponseElement response) {
		super.updateFromXml(response);
		_woType = response.getIntAttribute("t");
		_woDefault = response.getBoolAttribute("f");
	}

	@Override
	public void writeToParcel(ParcelWriter w) {
		super.writeToParcel(w);
		w.writeInt(_woType);
		w.writeBool(_woDefault);
	}

	private SubType(ParcelReader r) {
		super(r);
		_woType = r.readInt();
		_woDefault = r.readBool();
	}
}
