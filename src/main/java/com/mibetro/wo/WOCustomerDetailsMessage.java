/*
 * Requests a customer's details as a list of contacts, passing the strings "cd" and "c" with the
 * contact class to the simple online-list base. After the base handles the response, the
 * customer's name, alternate name and number are read from the response element itself.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.ui.wo.WOCustomerDetailsActivity;

public class WOCustomerDetailsMessage extends SimpleOnlineListMessage<WOCustomerDetailsActivity.Contact> {
  private String _customerName;
  private String _customerDBA;
  private String _customerNumber;

  public WOCustomerDetailsMessage() {
    super("cd", WOCustomerDetailsActivity.Contact.class, "c");
  }

  public String getCustomerDBA() {
    return _customerDBA;
  }

  public String getCustomerName() {
    return _customerName;
  }

  public String getCustomerNumber() {
    return _customerNumber;
  }

  /**
   * Calls the base first, then reads the three root attributes; until a response arrives the
   * getters return null.
   */
  public void handleCustomResponseAttributes(XmlResponseElement originalResponse) {
    super.handleCustomResponseAttributes(originalResponse);
    _customerName = originalResponse.getAttributeValue("n");
    _customerDBA = originalResponse.getAttributeValue("d");
    _customerNumber = originalResponse.getAttributeValue("c");
  }
}
