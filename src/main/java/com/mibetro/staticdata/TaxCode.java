/*
 * Tax code record stored through ORMLite that adds a taxable flag, read from the sync element's t
 * attribute and parcelled right after the base StaticData fields.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TaxCode extends StaticData implements Displayable, MibetroParcelable {

	public static final int NON_TAXABLE_DEF = 1;
	
	@DatabaseField private boolean _taxable;

	public TaxCode() {
	}

	public boolean isTaxable() {
		return _taxable;
	}

	@Override
	public void updateFromXml(final XmlResponseElement response) {
		super.updateFromXml(response);
		_taxable = response.getBoolAttribute("t");
	}

	@Override
	public void writeToParcel(ParcelWriter w) {
		super.writeToParcel(w);
		w.writeBool(_taxable);
	}

    /**
     * Reads the flag at the same position writeToParcel writes it, after the base fields.
     */
    private TaxCode(ParcelReader r) {
        super(r);
		_taxable = r.readBool();
	}
}
