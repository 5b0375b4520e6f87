/*
 * Represents a service task chosen in the wizard: the base list item plus a speciality id and a
 * priority id, filled from XML, from a parcel or from a work-order item.
 */
package com.mibetro.wo.create;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.wo.WOItem;

public class ServiceTask extends BaseOnlineListDataObject
{
    private int _specialityId;
    private int _priorityId;

    /**
     * Reads the base fields, then the speciality and priority ids in the order writeToParcel
     * writes them.
     */
    private ServiceTask(ParcelReader parcelReader)
    {
        super(parcelReader);

        _specialityId = parcelReader.readInt();
        _priorityId = parcelReader.readInt();
    }

    public ServiceTask()
    {

    }

    public int getPriorityId()
    {
        return _priorityId;
    }

    public int getSpecialityId()
    {
        return _specialityId;
    }

    @Override
    public void parseFromXml(XmlResponseElement xmlElem)
    {
        super.parseFromXml(xmlElem);
        // The second argument 0 is the fallback used when an attribute is absent.
        _specialityId = xmlElem.getIntAttribute("xsp", 0);
        _priorityId = xmlElem.getIntAttribute("p", 0);
    }

    public void setPriorityId(int priorityId)
    {
        this._priorityId = priorityId;
    }

    public void setSpecialityId(int specialityId)
    {
        this._specialityId = specialityId;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter)
    {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeInt(_specialityId);
        parcelWriter.writeInt(_priorityId);
    }

    public ServiceTask(WOItem woItem, int priorityId)
    {
        // Takes the id and name from the item's task, but the priority from the caller rather than
        // the item; _specialityId stays 0.
        setServerId(woItem.getTaskId());
        setDisplayableName(woItem.getTaskName());
        _priorityId = priorityId;
    }
}
