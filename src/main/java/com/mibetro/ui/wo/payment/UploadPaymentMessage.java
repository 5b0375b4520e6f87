/*
 * Sends a work order's payment to the server as a secure "upd" request and records the outcome.
 * fillRequest writes the amount, method, memo, number and name. For credit cards it adds the
 * expiry, and in full mode also the CVV and billing address. handleResponse builds a
 * PaymentResultInfo stamped with the current local time. When the returned status is not NotPaid,
 * it copies that status onto the work order, sets the approved invoice status if the payment was
 * approved, and saves the work order. getPaymentResultInfo returns null until a response has been
 * handled.
 */
package com.mibetro.ui.wo.payment;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.invoice.PaymentInfo;
import com.mibetro.invoice.PaymentResultInfo;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.wo.WorkOrder;

class UploadPaymentMessage extends BaseSingleMessage {

    /**
     * Payment details as entered; both the request and the result object are built from this.
     */
    private final PaymentInfo _paymentInfo;
    private final WorkOrder _workOrder;

    private PaymentResultInfo _paymentResultInfo;

    public UploadPaymentMessage(WorkOrder workOrder, PaymentInfo paymentInfo) {
        super(workOrder.getStorageId());
        _workOrder = workOrder;
        _paymentInfo = paymentInfo;
    }

    @Override
    public void fillRequest(XmlRequest xml) {

        PaymentInfo p = _paymentInfo;


        xml.attribute("id", _workOrder.getServerId());
        xml.attribute("a", p.getAmount());
        xml.attribute("xp", p.getPaymentMethodId());
        xml.attribute("s", "0");
        xml.attribute("m", p.getMemo());
        xml.attribute("n", p.getNumber());
        xml.attribute("p", p.getName());

        // Non-card payments send no expiry, CVV or billing fields; CVV and address need card and
        // full mode together.
        if (p.isCreditCard()) {
            xml.attribute("em", p.getCcExpMonth());
            xml.attribute("ey", p.getCcExpYear4Digits());
            if (p.isFullMode()) {
                xml.attribute("cvc", p.getCcCVV());
                p.getBillingAddress().writeToXmlRequest(xml);
            }
        }
        // Names the card expiry, CVV and number attributes for the request's secured handling. The
        // list is the same whether or not each attribute was written above.
        xml.setSecuredAttributes("cvc", "em", "ey", "n");
    }

    public String getTagName() {
        return "upd";
    }

    @Override
    public boolean shouldForceSecure() {
        return true;
    }

    @Override
    public void handleResponse(XmlResponseElement xml) {
        super.handleResponse(xml);

        _paymentResultInfo = new PaymentResultInfo(_paymentInfo);
        // The payment date is the device's local time when the response arrives, not a time taken
        // from the server.
        _paymentResultInfo.setPaymentDate(CurrentTimeProvider.currentLocalTime());
        _paymentResultInfo.setPaymentStatus(xml.getIntAttribute("ipa"));
        _paymentResultInfo.setErrorCode(xml.getAttributeValue("xsc"));
        _paymentResultInfo.setErrorMessage(xml.getAttributeValue("xsm"));

        // A NotPaid response leaves the work order untouched and unsaved. Any other status is
        // written onto it before updateWO persists it.
        if (_paymentResultInfo.getPaymentStatus() != WorkOrder.PaymentStatus.NotPaid.toInt()) { // check for payment status
            _workOrder.setInvoicePaymentStatus(_paymentResultInfo.getPaymentStatus());

            if (_paymentResultInfo.isPaymentApproved()) {
                // Only an approved payment moves the invoice to the basic Approved status id from
                // static data. Other non-NotPaid statuses change only the payment status.
                _workOrder.setInvoiceStatusId(getContext().getStaticData().getBasicInvoiceStatusId(InvoiceStatus.State.Approved));
            }

            getContext().getWorkOrderManager().updateWO(_workOrder);
        }
    }

    public PaymentResultInfo getPaymentResultInfo() {
        return _paymentResultInfo;
    }
}
