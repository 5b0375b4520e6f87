/*
 * Represents a contact person from an online list, holding a primary flag and a list of contact
 * entries. XML parsing sets the flag and appends one contact per child element named "a"; the
 * object can also be built from an id, name and phone, or from a parcel. The parcel form stores
 * the flag as a string and the contacts as a typed list.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

import java.util.ArrayList;
import java.util.List;

public class WOCustomerContactPerson extends BaseOnlineListDataObject {
  /**
   * Starts empty; XML parsing and addContact append to it, while the parcel constructor replaces
   * it with the list read.
   */
  private List<WOCustomerContact> _contacts = new ArrayList<WOCustomerContact>();
  private boolean _primary;

  public WOCustomerContactPerson() {
  }

  public void addContact(WOCustomerContact wcc) {
    _contacts.add(wcc);
  }

  /**
   * Returns the live list, so callers' changes affect this object.
   */
  public List<WOCustomerContact> getContacts() {
    return _contacts;
  }

  public boolean isPrimary() {
    return _primary;
  }

  /**
   * Appends to the existing list rather than clearing it, so parsing the same object twice doubles
   * its contacts.
   */
  public void parseFromXml(XmlResponseElement xml) {
    super.parseFromXml(xml);
    _primary = xml.getBoolAttribute("p");
    Iterable<XmlResponseElement> list = xml.getChildren("a");
    for (XmlResponseElement xe: list) {
      WOCustomerContact wcc = new WOCustomerContact();
      wcc.setType(xe.getIntAttribute("id"));
      wcc.setValue(xe.getAttributeValue("v"));
      wcc.setPrefered(xe.getBoolAttribute("p"));
      addContact(wcc);
    }
  }

  public void setPrimary(boolean primary) {
    _primary = primary;
  }

  public void writeToParcel(ParcelWriter parcelWriter) {
    super.writeToParcel(parcelWriter);
    // The flag is written as the text "true" or "false" and turned back into a boolean by
    // Boolean.parseBoolean in the parcel constructor.
    parcelWriter.writeString(String.valueOf(_primary));
    parcelWriter.writeTypedList(_contacts);
  }

  private WOCustomerContactPerson(ParcelReader parcelReader) {
    super(parcelReader);
    _primary = Boolean.parseBoolean(parcelReader.readString());
    _contacts = parcelReader.readTypedList();
  }

  /**
   * Builds one contact holding only the phone value; its type stays 0 and it is not preferred.
   */
  public WOCustomerContactPerson(int id, String name, String phone) {
    super(id, name);
    _contacts = new ArrayList<WOCustomerContact>();
    WOCustomerContact wcc = new WOCustomerContact();
    wcc.setValue(phone);
    _contacts.add(wcc);
  }
}
