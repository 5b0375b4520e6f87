/*
 * Describes an employee who can be assigned to a work order: the base list data plus a count and a
 * primary flag. It is filled from XML or a parcel, or built directly, and a factory creates the
 * logged-in user as primary assignee.
 */
package com.mibetro.wo.create;

import com.mibetro.MibetroContext;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class EmployeeInfo extends BaseOnlineListDataObject
{
    int _count;
    boolean _primary;

    /**
     * Reads the base fields first, then the count and primary flag, mirroring writeToParcel.
     */
    private EmployeeInfo(ParcelReader parcelReader)
    {
        super(parcelReader);

        _count = parcelReader.readInt();
        _primary = parcelReader.readBool();
    }

    public static EmployeeInfo createCurrentUserAsPrimaryAssignee(MibetroContext context)
    {
        // Uses the session's user id and display name, with count 0 and primary true; CreateWOData
        // calls this for its default assignee.
        return new EmployeeInfo(context.getSession().getUserId(), context.getSession().getUserDisplayName(), 0, true);
    }

    public EmployeeInfo(int id, String displayableName, int count, boolean isPrimary)
    {
        setServerId(id);
        setDisplayableName(displayableName);
        _count = count;
        _primary = isPrimary;
    }

    public EmployeeInfo()
    {

    }

    public int getCount()
    {
        return _count;
    }

    public boolean isPrimary()
    {
        return _primary;
    }

    @Override
    public void parseFromXml(XmlResponseElement xmlElem)
    {
        // Only the count comes from XML. _primary keeps its current value, false for a new
        // instance, until setPrimary is called.
        super.parseFromXml(xmlElem);
        _count = xmlElem.getIntAttribute("c", 0);
    }

    public void setCount(int count)
    {
        this._count = count;
    }

    public void setPrimary(boolean primary)
    {
        this._primary = primary;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter)
    {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeInt(_count);
        parcelWriter.writeBool(_primary);
    }
}
