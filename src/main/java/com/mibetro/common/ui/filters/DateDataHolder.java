/*
 * A parcelable pair of a date and a DateIntervalType, edited by DateFilterActivity. Both setDate
 * and getDate pass the value through DateTools.getDatePart, so only the date part is kept and
 * returned. writeToParcel writes the long and then the interval, the order the private reader
 * constructor reads them back.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.utils.tools.DateTools;

public class DateDataHolder implements MibetroParcelable {

    private long _date;
    private DateIntervalType _dateIntervalType;

    /**
     * The date stays 0 until setDate is called.
     */
    public DateDataHolder(DateIntervalType intervalType) {
        _dateIntervalType = intervalType;
    }

    private DateDataHolder(ParcelReader reader) {
        _date = reader.readLong();
        _dateIntervalType = (DateIntervalType) reader.readSerializable();
    }

    public long getDate() {
        return DateTools.getDatePart(_date);
    }

    public DateIntervalType getDateIntervalType() {
        return _dateIntervalType;
    }

    public void setDate(long date) {
        _date = DateTools.getDatePart(date);
    }

    public void setIntervalDateType(DateIntervalType intervalDateType) {
        _dateIntervalType = intervalDateType;
    }

    /*** MibetroParcelable ***/

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeLong(_date);
        writer.writeSerializable(_dateIntervalType);
    }
}
