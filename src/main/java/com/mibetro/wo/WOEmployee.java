/*
 * Stores an employee assigned to a work order as a database-backed child row, with its name,
 * primary flag and status. Rows are filled from server XML or built as a primary employee through
 * createPrimary. Status set through setStatusId is limited to the values
 * WOSecondaryStatus.isSecondaryAssignee accepts.
 */
package com.mibetro.wo;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable()
public class WOEmployee extends WOChild implements Displayable {
  @DatabaseField
  private String _displayableName;
  public static final String XML_ATTRIBUTE_ID = "xe";

  /**
   * Saved as a serialized object, not as a plain column value.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  private WOSecondaryStatus _statusId;
  @DatabaseField
  private boolean _isPrimary;

  public String getDisplayableName() {
    return _displayableName;
  }

  /**
   * Returns the attribute name this child type uses for its id in XML.
   */
  public String getIdXmlAttributeName() {
    return XML_ATTRIBUTE_ID;
  }

  public WOSecondaryStatus getStatusId() {
    return _statusId;
  }

  public boolean isPrimary() {
    return _isPrimary;
  }

  public void setDisplayableName(String displayableName) {
    _displayableName = displayableName;
  }

  public void setIsPrimary(boolean isPrimary) {
    _isPrimary = isPrimary;
  }

  /**
   * Throws IllegalArgumentException for any status that isSecondaryAssignee rejects, leaving the
   * old status in place.
   */
  public void setStatusId(WOSecondaryStatus statusId) {
    if (!WOSecondaryStatus.isSecondaryAssignee(statusId)) {
      throw new IllegalArgumentException("status " + statusId + " is not allowed in WoEmployee.");
    }
    _statusId = statusId;
  }

  /**
   * The status is assigned straight to the field here, so the check in setStatusId does not run
   * for values read from XML.
   */
  public void updateFromXmlResponse(XmlResponseElement originalResponse) {
    super.updateFromXmlResponse(originalResponse);
    _displayableName = originalResponse.getAttributeValue("d");
    _statusId = WOSecondaryStatus.getByStatusId(originalResponse.getIntAttribute("s"));
    setIsPrimary(originalResponse.getBoolAttribute("p"));
  }

  public WOEmployee() {
  }

  /**
   * Creates an employee marked primary; because the constructor goes through setStatusId, a status
   * that fails the check throws.
   */
  public static WOEmployee createPrimary(int id, String name, WOSecondaryStatus woSecondaryStatus) {
    return new WOEmployee(id, name, true, woSecondaryStatus);
  }

  private WOEmployee(int employeeId, String name, boolean isPrimary, WOSecondaryStatus woSecondaryStatus) {
    setServerId(employeeId);
    _displayableName = name;
    _isPrimary = isPrimary;
    setStatusId(woSecondaryStatus);
  }
}
