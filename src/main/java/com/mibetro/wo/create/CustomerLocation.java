/*
 * Holds a customer location as a list item: a context id plus tax data (tax item group id, tax
 * rate, rate index and tax code id) on top of what BaseOnlineListDataObject keeps. Values come
 * from a server XML element, from a parcel or from an existing work order. The tax fields can also
 * be turned into a TaxItem for that location.
 */
package com.mibetro.wo.create;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.staticdata.TaxItem;
import com.mibetro.wo.WorkOrder;

import java.math.BigDecimal;

public class CustomerLocation extends BaseOnlineListDataObject
{
    /**
     * Stays 0 unless set by XML or setContextId; CreateWOData treats 0 as work-order context.
     */
    private int _contextId;
    private int _taxItemGroupId;
    private BigDecimal _taxRate;
    private int _rateIndex;
    private int _taxCodeId;

    /**
     * Reads the base fields first, then these fields in the order writeToParcel writes them.
     */
    private CustomerLocation(ParcelReader parcelReader)
    {
        super(parcelReader);

        _contextId = parcelReader.readInt();
        _taxItemGroupId = parcelReader.readInt();
        _taxRate = (BigDecimal) parcelReader.readSerializable();
        _rateIndex = parcelReader.readInt();
        _taxCodeId = parcelReader.readInt();
    }

    public CustomerLocation()
    {

    }

    public int getContextId()
    {
        return _contextId;
    }

    public int getRateIndex()
    {
        return _rateIndex;
    }

    public int getTaxCodeId()
    {
        return _taxCodeId;
    }

    public TaxItem getTaxItemFakeObject()
    {
        // Passes the stored group id, rate and rate index to TaxItem.createNonLocalItem; the tax
        // code id is not part of the result.
        return TaxItem.createNonLocalItem(_taxItemGroupId, _taxRate, _rateIndex);
    }

    public int getTaxItemGroupId()
    {
        return _taxItemGroupId;
    }

    public BigDecimal getTaxRate()
    {
        return _taxRate;
    }

    @Override
    public void parseFromXml(XmlResponseElement xmlElem)
    {
        super.parseFromXml(xmlElem);
        // Each attribute read passes a fallback used when the attribute is absent: 0 for the ints
        // and BigDecimal.ZERO for the rate.
        _contextId = xmlElem.getIntAttribute("xsp", 0);
        _taxItemGroupId = xmlElem.getIntAttribute("xz", 0);
        _taxRate = xmlElem.getDecimalAttribute("q", BigDecimal.ZERO);
        _rateIndex = xmlElem.getIntAttribute("r", 0);
        _taxCodeId = xmlElem.getIntAttribute("xx", 0);
    }

    public void setContextId(int contextId)
    {
        this._contextId = contextId;
    }

    public void setRateIndex(int rateIndex)
    {
        this._rateIndex = rateIndex;
    }

    public void setTaxCodeId(int taxCodeId)
    {
        this._taxCodeId = taxCodeId;
    }

    public void setTaxItemGroupId(int taxItemGroupId)
    {
        this._taxItemGroupId = taxItemGroupId;
    }

    public void setTaxRate(BigDecimal taxRate)
    {
        this._taxRate = taxRate;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter)
    {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeInt(_contextId);
        parcelWriter.writeInt(_taxItemGroupId);
        parcelWriter.writeSerializable(_taxRate);
        parcelWriter.writeInt(_rateIndex);
        parcelWriter.writeInt(_taxCodeId);
    }

    public CustomerLocation(WorkOrder wo)
    {
        // Copies the site name and the tax data from the work order; _contextId keeps its default
        // of 0.
        setDisplayableName(wo.getSite());
        _taxCodeId = wo.getTaxCodeId();
        _taxItemGroupId = wo.getTaxGroupRateIndex();
        _taxRate = wo.getTaxRate();
        _rateIndex = wo.getTaxItem();
    }
}
