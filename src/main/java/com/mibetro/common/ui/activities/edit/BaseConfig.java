/*
 * Holds the title and required flag shared by edit screens, and serializes them through the
 * project's parcel writer and reader.
 */
package com.mibetro.common.ui.activities.edit;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class BaseConfig implements MibetroParcelable {
  private final String _title;
  private final boolean _isRequired;

  public BaseConfig(String title, boolean isRequired) {
    _title = title;
    _isRequired = isRequired;
  }

  public String getTitle() {
    return _title;
  }

  public boolean isRequired() {
    return _isRequired;
  }

  @Override
  public void writeToParcel(ParcelWriter parcelWriter) {
    parcelWriter.writeString(_title);
    parcelWriter.writeBool(_isRequired);
  }

  /**
   * Reads fields in the same order writeToParcel writes them: title, then flag. Subclasses append
   * their own fields after these.
   */
  public BaseConfig(ParcelReader parcelReader) {
    _title = parcelReader.readString();
    _isRequired = parcelReader.readBool();
  }
}
