/*
 * Turns a date condition into a pair of attributes whose names begin with the filter type's
 * letter. It parcels the date holder and then the filter type, and the reading constructor repeats
 * that order.
 */
package com.mibetro.common.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.filters.DateDataHolder;
import com.mibetro.common.ui.filters.DateFilterType;
import com.mibetro.common.ui.filters.DateIntervalType;

public class FilterByDate implements MessageFilter {
    private DateDataHolder _dateHolder;
    private DateFilterType _dateFilterType;

    public FilterByDate(DateFilterType dateFilterType, DateDataHolder date) {
        _dateFilterType = dateFilterType;
        _dateHolder = date;
    }

    public DateDataHolder getDate() {
        return _dateHolder;
    }

    /**
     * The holder can be replaced after construction; toXml reads whichever holder is current at
     * each call.
     */
    public void setDate(DateDataHolder date) {
        this._dateHolder = date;
    }

    @Override
    public void toXml(BaseContext context, XmlRequest xmlObject) {
        // ALL means there is no date condition, so neither attribute is written.
        if (_dateHolder.getDateIntervalType() != DateIntervalType.ALL) {
            // Attribute names are the letter plus "t" for the interval id and the letter plus "d"
            // for the date; for a letter "c" these would be "ct" and "cd".
            xmlObject.attribute(_dateFilterType.getLetter() + "t", _dateHolder.getDateIntervalType().getId());
            if (_dateHolder.getDateIntervalType().hasDate()) {
                xmlObject.attributeLocalTime(_dateFilterType.getLetter() + "d", _dateHolder.getDate());
            } else {
                // Interval types that carry no date still send the "d" attribute, with an empty
                // value.
                xmlObject.attribute(_dateFilterType.getLetter() + "d", "");
            }
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        parcelWriter.writeMibetroParcelable(_dateHolder);
        parcelWriter.writeSerializable(_dateFilterType);
    }

    /**
     * The order must match writeToParcel: the parcelable holder first, then the serializable
     * filter type.
     */
    private FilterByDate(ParcelReader reader) {
        _dateHolder = (DateDataHolder)reader.readMibetroParcelable();
        _dateFilterType = (DateFilterType)reader.readSerializable();
    }

}
