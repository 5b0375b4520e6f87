/*
 * Holds an employee contact entry from an online list: a type code and a value, on top of the base
 * list object. It is filled from XML, where the type comes from the "id" attribute and the value
 * from "v", and it is written to and read from a parcel after the base fields.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class WOEmployeeContact extends BaseOnlineListDataObject implements MibetroParcelable {
  private int _type;
  private String _value;

  public WOEmployeeContact() {
  }

  public int getType() {
    return _type;
  }

  public String getValue() {
    return _value;
  }

  /**
   * The base parse runs first; the type is then taken from the "id" attribute, so it sits
   * alongside whatever the base stores.
   */
  public void parseFromXml(XmlResponseElement xml) {
    super.parseFromXml(xml);
    _type = xml.getIntAttribute("id");
    _value = xml.getAttributeValue("v");
  }

  public void setType(int type) {
    _type = type;
  }

  public void setValue(String value) {
    _value = value;
  }

  /**
   * Order must match the private parcel constructor: base fields, type, then value.
   */
  public void writeToParcel(ParcelWriter parcelWriter) {
    super.writeToParcel(parcelWriter);
    parcelWriter.writeInt(_type);
    parcelWriter.writeString(_value);
  }

  private WOEmployeeContact(ParcelReader parcelReader) {
    super(parcelReader);
    _type = parcelReader.readInt();
    _value = parcelReader.readString();
  }
}
