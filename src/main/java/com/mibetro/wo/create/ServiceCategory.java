/*
 * Represents a service category chosen in the wizard: the base list item plus a model id, a type
 * id and a fake flag. It is filled from XML, from a parcel or from a work-order item. isService
 * checks the type id against the service kind.
 */
package com.mibetro.wo.create;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.wo.WOItem;

public class ServiceCategory extends BaseOnlineListDataObject
{
    static final private int ASSET_KIND_EQUIPMENT = 8;
    static final private int ASSET_KIND_SERVICE = 9;
    private int _modelId;
    private int _typeId;
    /**
     * Set from WOItem.getFakeAssets or setFake; XML parsing leaves it unchanged.
     */
    private boolean _fake;

    private ServiceCategory(ParcelReader parcelReader)
    {
        super(parcelReader);

        _modelId = parcelReader.readInt();
        _typeId = parcelReader.readInt();
        _fake = parcelReader.readBool();
    }

    public ServiceCategory()
    {

    }

    public int getModelId()
    {
        return _modelId;
    }

    public boolean isFake()
    {
        return _fake;
    }

    public boolean isService()
    {
        // True only when the type id equals 9. Categories built from a WOItem never set _typeId,
        // so for them it is 0 and this returns false.
        return ASSET_KIND_SERVICE == _typeId;
    }

    @Override
    public void parseFromXml(XmlResponseElement xmlElem) {
        super.parseFromXml(xmlElem);
        _modelId = xmlElem.getIntAttribute("xm");
        _typeId = xmlElem.getIntAttribute("t");
    }

    public void setFake(boolean fake)
    {
        this._fake = fake;
    }

    public void setModelId(int modelId)
    {
        this._modelId = modelId;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter)
    {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeInt(_modelId);
        parcelWriter.writeInt(_typeId);
        parcelWriter.writeBool(_fake);
    }

    public ServiceCategory(WOItem woItem)
    {
        // Uses the item's asset id as the server id and its asset name as the display name.
        setServerId(woItem.getAssetId());
        setDisplayableName(woItem.getAssetName());
        _modelId = woItem.getModelId();
        _fake = woItem.getFakeAssets();
    }
}
