/*
 * Holds one equipment item from a server list, with its own id and name and the id and name of its
 * model. parseFromXml lets the base class read its attributes first and then takes these four
 * values from the "id", "xm", "d" and "m" attributes. writeToParcel and the private ParcelReader
 * constructor handle the same four fields after the base data, in the same order: the two ints,
 * then the two strings. The setters let callers build or change an item without XML.
 */
package com.mibetro.equipment;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class Equipment extends BaseOnlineListDataObject {

  private String _equipmentName;

  /**
   * Lists show the equipment name, which stays null until it is parsed, read from a parcel or set.
   */
  @Override
  public String getDisplayableName() {
    return _equipmentName;
  }

  private String _modelName;
  private int _modelId;
  private int _equipmentId;

  public int getEquipmentId() {
    return _equipmentId;
  }

  public String getEquipmentName() {
    return _equipmentName;
  }

  public int getModelId() {
    return _modelId;
  }

  public String getModelName() {
    return _modelName;
  }


  @Override
  public void parseFromXml(XmlResponseElement element) {
    super.parseFromXml(element);
    _equipmentId = element.getIntAttribute("id");
    _modelId = element.getIntAttribute("xm");
    _equipmentName = element.getAttributeValue("d");
    _modelName = element.getAttributeValue("m");
  }

  public void setEquipmentId(int equipmentId) {
    _equipmentId = equipmentId;
  }

  public void setEquipmentName(String equipmentName) {
    _equipmentName = equipmentName;
  }

  public void setModelId(int modelId) {
    _modelId = modelId;
  }

  public void setModelName(String modelName) {
    _modelName = modelName;
  }

  @Override
  public void writeToParcel(ParcelWriter dest) {
    super.writeToParcel(dest);
    dest.writeInt(_equipmentId);
    dest.writeInt(_modelId);
    dest.writeString(_equipmentName);
    dest.writeString(_modelName);
  }

  public Equipment() {
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; reordering one side alone
   * would shift every later value into the wrong field.
   */
  private Equipment(ParcelReader in) {
    super(in);
    _equipmentId = in.readInt();
    _modelId = in.readInt();
    _equipmentName = in.readString();
    _modelName = in.readString();
  }

}
