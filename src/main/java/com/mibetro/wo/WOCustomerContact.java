/*
 * Stores one contact entry (a type code, a value and a preferred flag) and shows its value as its
 * display name. Its parcel writer and private parcel constructor handle the three fields in the
 * same order, type, value, then flag.
 */
package com.mibetro.wo;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class WOCustomerContact implements MibetroParcelable, Displayable{
  private int _type;
  private String _value;
  private boolean _prefered;

  public WOCustomerContact() {
  }

  /**
   * The display name is the raw value, so it is null until setValue is called.
   */
  public String getDisplayableName() {
    return getValue();
  }

  public int getType() {
    return _type;
  }

  public String getValue() {
    return _value;
  }

  public boolean isPrefered() {
    return _prefered;
  }

  public void setPrefered(boolean prefered) {
    _prefered = prefered;
  }

  public void setType(int type) {
    _type = type;
  }

  public void setValue(String value) {
    _value = value;
  }

  /**
   * Order must match the private parcel constructor: int, string, then boolean.
   */
  public void writeToParcel(ParcelWriter parcelWriter) {
    parcelWriter.writeInt(_type);
    parcelWriter.writeString(_value);
    parcelWriter.writeBool(_prefered);
  }

  private WOCustomerContact(ParcelReader parcelReader) {
    _type = parcelReader.readInt();
    _value = parcelReader.readString();
    _prefered = parcelReader.readBool();
  }
}
