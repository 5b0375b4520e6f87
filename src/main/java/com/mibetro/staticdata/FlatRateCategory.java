/*
 * Flat-rate category read from server XML, with a requestor id and a flag saying whether free text
 * is allowed. It also provides two placeholder categories that carry only a display name.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FlatRateCategory extends StaticData implements Displayable {

    /**
     * Placeholders keep server id 0, requestor id 0 and free text false, because updateFromXml is
     * never run on them.
     */
    public static final FlatRateCategory CATEGORY_ALL = createFakeCategory("All");
    public static final FlatRateCategory CATEGORY_PRICE_GROUPS = createFakeCategory("Price List Groups");

    public static final String REQUESTOR_ID_FIELD = "requestorId";
    public static final String FREETEXT_ALLOWED_FIELD = "freeTextAllowed";

    @DatabaseField(columnName = REQUESTOR_ID_FIELD)
    public int _requestorId;

    @DatabaseField(columnName = FREETEXT_ALLOWED_FIELD)
    public boolean _freeTextAllowed;

    private static FlatRateCategory createFakeCategory(String dispName) {
        FlatRateCategory category = new FlatRateCategory();
        category.setDisplayableName(dispName);
        return category;
    }

    public int getRequestorId() {
        return _requestorId;
    }

    /**
     * If f field is missing - it should be handled as allowed.
     */
    public boolean isFreeTextAllowed() {
        return _freeTextAllowed;
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        // A missing xb gives requestor id 0.
        _requestorId = elem.getIntAttribute("xb", 0);
        final String freeTextAllowed = elem.getAttributeValue("f");
        // An absent f counts as allowed. When f is present, only the exact text "1" allows free
        // text, so "0", "true" and "" all disallow it.
        _freeTextAllowed = freeTextAllowed == null || "1".equals(freeTextAllowed);
    }
}
