/*
 * Builds the request that creates a customer from a CreateCustomerActivity.CustomerInfo and turns
 * the reply into a WOCustomer. fillRequest writes the customer, contact, tax, package, community
 * and site values as attributes and child tags. handleResponse then combines local values with ids
 * assigned by the server, and getCustomer returns the result.
 */
package com.mibetro.ui.wocreate;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.wo.ContactType;
import com.mibetro.wo.WOCustomer;

public class CreateCustomerMessage extends BaseSingleMessage {

    private final CreateCustomerActivity.CustomerInfo _customerInfo;
    /**
     * Stays null until handleResponse runs, so getCustomer returns null before a reply is handled.
     */
    private WOCustomer _customer;

    public CreateCustomerMessage(CreateCustomerActivity.CustomerInfo customerInfo) {
        _customerInfo = customerInfo;
    }

    @Override
    public void fillRequest(XmlRequest xmlRequest) {
        xmlRequest.attribute("t", _customerInfo.getType().getValue());
        // The name goes under "n" only for commercial customers, but it is always sent under "d".
        if (_customerInfo.isCommercial()) {
            xmlRequest.attribute("n", _customerInfo.getName());
        }
        xmlRequest.attribute("d", _customerInfo.getName());
        xmlRequest.attribute("f", _customerInfo.getContactFirstName());
        xmlRequest.attribute("l", _customerInfo.getContactLastName());
        // The tax code and tax item are each optional, and their attributes are left out when
        // absent.
        if (_customerInfo.getCustomerTaxCode() != null) {
            xmlRequest.attribute("xx", _customerInfo.getCustomerTaxCode().getServerId());
        }
        if (_customerInfo.getCustomerTaxItem() != null) {
            xmlRequest.attribute("xz", _customerInfo.getCustomerTaxItem().getServerId());
        }

        xmlRequest.attribute("ld", _customerInfo.getSiteName());
        xmlRequest.attribute("xm",_customerInfo.getServicePackage().getServerId());
        xmlRequest.attribute("xp",_customerInfo.getCommunity().getServerId());
        // Primary phone and primary email are always sent as two "a" tags, each keyed by its
        // ContactType id.
        xmlRequest.startTag("a");
        xmlRequest.attribute("id", ContactType.PRIMARY_PHONE.getType());
        xmlRequest.attribute("v", _customerInfo.getContactPrimaryPhone());
        xmlRequest.endTag("a");
        xmlRequest.startTag("a");
        xmlRequest.attribute("id", ContactType.PRIMARY_EMAIL.getType());
        xmlRequest.attribute("v", _customerInfo.getContactPrimaryEmail());
        xmlRequest.endTag("a");

        // The "sa" tag is written only when a site address is present.
        if (_customerInfo.getSiteAddress() != null) {
            xmlRequest.startTag("sa");
            _customerInfo.getSiteAddress().writeToXmlRequest(xmlRequest);
            xmlRequest.endTag("sa");
        }
    }

    public WOCustomer getCustomer() {
        return _customer;
    }

    public String getTagName() {
        return "cn";
    }


    @Override
    public void handleResponse(XmlResponseElement element) {
        super.handleResponse(element);
        _customer = new WOCustomer();
        // Name and community id come from the local CustomerInfo. Contact id, contact number,
        // server id and site id come from the reply's attributes.
        _customer.setDisplayableName(_customerInfo.getName());
        _customer.setContactId(element.getIntAttribute("xct"));
        _customer.setContactNumber(element.getAttributeValue("p"));
        _customer.setServerId(element.getIntAttribute("id"));

        _customer.setCommunityId(_customerInfo.getCommunity().getServerId());
        _customer.setSiteId(element.getIntAttribute("xsp"));
    }
}
