/*
 * Holds one customer row from an online list, adding community, site, contact and matched-field
 * data to the base list object. It is filled either from a server XML element, from an existing
 * work order, or from a parcel, and written back to a parcel. The parcel writer and the private
 * parcel constructor must handle the fields in the same order (community, site, matched field,
 * contact number, contact id), which differs from the XML parse order.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class WOCustomer extends BaseOnlineListDataObject {
  private int _communityId;
  private String _matchedField;
  private int _siteId;
  private int _contactId;
  private String _contactNumber;

  public WOCustomer() {
  }

  public int getCommunityId() {
    return _communityId;
  }

  public int getContactId() {
    return _contactId;
  }

  public String getContactNumber() {
    return _contactNumber;
  }

  public String getMatchedField() {
    return _matchedField;
  }

  public int getSiteId() {
    return _siteId;
  }

  /**
   * Only the contact id read passes a fallback of 0; the other attributes are read without one.
   */
  public void parseFromXml(XmlResponseElement xml) {
    super.parseFromXml(xml);
    _communityId = xml.getIntAttribute("xp");
    _matchedField = xml.getAttributeValue("p");
    _siteId = xml.getIntAttribute("xsp");
    _contactId = xml.getIntAttribute("xct", 0);
    _contactNumber = xml.getAttributeValue("cp");
  }

  public void setCommunityId(int CommunityId) {
    _communityId = CommunityId;
  }

  public void setContactId(int contactId) {
    _contactId = contactId;
  }

  public void setContactNumber(String contactNumber) {
    _contactNumber = contactNumber;
  }

  public void setSiteId(int SiteId) {
    _siteId = SiteId;
  }

  /**
   * The order here must stay in step with the private parcel constructor below, or fields will be
   * read into the wrong members.
   */
  public void writeToParcel(ParcelWriter parcelWriter) {
    super.writeToParcel(parcelWriter);
    parcelWriter.writeInt(_communityId);
    parcelWriter.writeInt(_siteId);
    parcelWriter.writeString(_matchedField);
    parcelWriter.writeString(_contactNumber);
    parcelWriter.writeInt(_contactId);
  }

  /**
   * Fills only the name, server id and community from the work order; site, contact id, contact
   * number and matched field keep their defaults (0 or null).
   */
  public WOCustomer(WorkOrder wo) {
    setDisplayableName(wo.getCustomerName());
    setServerId(wo.getCustomerID());
    _communityId = wo.getCommunityID();
  }

  private WOCustomer(ParcelReader parcelReader) {
    super(parcelReader);
    _communityId = parcelReader.readInt();
    _siteId = parcelReader.readInt();
    _matchedField = parcelReader.readString();
    _contactNumber = parcelReader.readString();
    _contactId = parcelReader.readInt();
  }
}
