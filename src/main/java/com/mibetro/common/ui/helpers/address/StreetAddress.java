/*
 * Mutable address with street, city, state and zip that is carried across parcels and sent as XML
 * request attributes. The parcel constructor must read the fields in the same order writeToParcel
 * writes them: street, city, state, zip.
 */
package com.mibetro.common.ui.helpers.address;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

/**
 * Common block for all the cases when one needs an address.
 */
public class StreetAddress implements MibetroParcelable {
    private String _street;
    private String _city;
    private CountryState _state;
    private String _zip;


    public StreetAddress() {
    }

    /**
     * Reads in writeToParcel's order; the state comes back through Java serialization as a new
     * CountryState object.
     */
    public StreetAddress(ParcelReader parcelReader) {
        _street = parcelReader.readString();
        _city = parcelReader.readString();
        _state = (CountryState) parcelReader.readSerializable();
        _zip = parcelReader.readString();
    }

    public String getCity() {
        return _city;
    }

    /**
     * Example: street 1 Main St, city Springfield and a set Ontario state give 1 Main St,
     * Springfield, ON; the zip is never included.
     */
    public String getFullAddressWithoutZip() {
        return _street + ", " + _city + ", " + getStateCode();
    }

    public CountryState getState() {
        return _state;
    }

    public String getStateCode() {
        return (_state == null) ? "" : _state.code;
    }

    public String getStateDisplayableName() {
        return (_state == null) ? "" : _state.getDisplayableName();
    }

    public String getStreet() {
        return _street;
    }

    public String getZip() {
        return _zip;
    }

    public void setCity(String city) {
        _city = city;
    }

    public void setState(CountryState state) {
        _state = state;
    }

    public void setStreet(String street) {
        _street = street;
    }

    public void setZip(String zip) {
        _zip = zip;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        parcelWriter.writeString(_street);
        parcelWriter.writeString(_city);
        parcelWriter.writeSerializable(_state);
        parcelWriter.writeString(_zip);
    }

    /**
     * The state is sent as its code, or as an empty value when unset; the other fields are sent as
     * stored under the attribute names st, ct and z.
     */
    public void writeToXmlRequest(XmlRequest request) {
        request.attribute("st", _street);
        request.attribute("ct", _city);
        request.attribute("sa", getStateCode());
        request.attribute("z", _zip);
    }
}
