/*
 * Adds a count bound to a request only when one is set, choosing the attribute name by interval
 * direction. The whole holder is parceled as a single object.
 */
package com.mibetro.common.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.filters.CountDataHolder;
import com.mibetro.common.ui.filters.CountIntervalType;

public class FilterByCount implements MessageFilter {
    private CountDataHolder _countHolder;

    @Override
    public void toXml(BaseContext context, XmlRequest xmlObject) {
        // An empty holder adds no attribute at all, so toXml leaves the request unchanged.
        if (!_countHolder.isEmpty()) {
            // GREATER maps to "cg"; every other interval type maps to "cl".
            String attrName = _countHolder.getCountIntervalType() == CountIntervalType.GREATER ? "cg" : "cl";
            xmlObject.attribute(attrName, _countHolder.getCount());
        }
    }

    public FilterByCount(CountDataHolder countDataHolder) {
        _countHolder = countDataHolder;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        parcelWriter.writeMibetroParcelable(_countHolder);
    }

    /**
     * The stream must hold a CountDataHolder at this position, or the cast throws
     * ClassCastException.
     */
    private FilterByCount(ParcelReader reader) {
        _countHolder = (CountDataHolder)reader.readMibetroParcelable();
    }
}
