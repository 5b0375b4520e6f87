/*
 * Describes one equipment attribute in an online list, adding a concurrency id to the base object.
 * It tells the base class which XML attribute names hold its name and id, reads the concurrency id
 * from XML, and carries it through a parcel after the base fields.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class WOEquipmentAttribute extends BaseOnlineListDataObject {
  private int _concurrencyId;

  public WOEquipmentAttribute() {
  }

  public int getConcurrencyId() {
    return _concurrencyId;
  }

  /**
   * Override the attribute names the base class reports, here "v" for the name and "xa" for the
   * id.
   */
  public String getDisplayableNameAttribute() {
    return "v";
  }

  public String getIdAttribute() {
    return "xa";
  }

  /**
   * Reads "cid" after the base parse; the attribute names above come from these overrides, not
   * from this method.
   */
  public void parseFromXml(XmlResponseElement xml) {
    super.parseFromXml(xml);
    _concurrencyId = xml.getIntAttribute("cid");
  }

  public void setConcurrencyId(int concurrencyId) {
    _concurrencyId = concurrencyId;
  }

  public String toString() {
    return "WOEquipmentAttribute{" +
            "id=" + getServerId() +
            ", value='" + getDisplayableName() + '\'' +
            ", concurrencyId=" + _concurrencyId +
            '}';
  }

  /**
   * Order must match the private parcel constructor: base fields, then the concurrency id.
   */
  public void writeToParcel(ParcelWriter parcelWriter) {
    super.writeToParcel(parcelWriter);
    parcelWriter.writeInt(_concurrencyId);
  }

  private WOEquipmentAttribute(ParcelReader parcelReader) {
    super(parcelReader);
    _concurrencyId = parcelReader.readInt();
  }
}
