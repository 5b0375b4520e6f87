/*
 * Adds a category id to the base online list item. The id is read from the "t" attribute after the
 * base fields and is parcelled right after the base data.
 */
package com.mibetro.equipment;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class Model extends BaseOnlineListDataObject {

  private int _categoryId;


  public int getCategoryId() {
    return _categoryId;
  }

  @Override
  public void parseFromXml(XmlResponseElement element) {
    super.parseFromXml(element);
    _categoryId = element.getIntAttribute("t");
  }

   @Override
   public void writeToParcel(ParcelWriter dest) {
     super.writeToParcel(dest);
     dest.writeInt(_categoryId);
   }

   public Model() {
   }

   /**
    * Must read the int in the same position that writeToParcel writes it.
    */
   private Model(ParcelReader in) {
     super(in);
     _categoryId = in.readInt();
   }
}
