/*
 * Records the outcome of a payment. It adds a status code, date, transaction and authorization
 * ids, error details, and the billing address as text to the shared payment fields. The status
 * code is compared with the work order payment status values to report approved, failed or
 * pending. It is usually built from a PaymentInfo and then filled in through its setters, and it
 * is parcelled after the superclass fields.
 */
package com.mibetro.invoice;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.wo.WorkOrder;

public class PaymentResultInfo extends PaymentCommonInfo {
  private boolean _isCardSwipe;
  /**
   * Holds a work order payment status code. The three isPayment methods each test it against one
   * status value.
   */
  private int _paymentStatus;
  private long _paymentDate;
  private String _transId;
  private String _authorizationId;
  private String _errorCode;
  private String _errorMessage;
  private String _billingAddress;
  private String _billingZipCode;

  public PaymentResultInfo(StorageId woId) {
    super(woId);
  }

  public String getAuthorizationId() {
    return _authorizationId;
  }

  public String getBillingAddress() {
    return _billingAddress;
  }

  public String getBillingZipCode() {
    return _billingZipCode;
  }

  public String getErrorCode() {
    return _errorCode;
  }

  public String getErrorMessage() {
    return _errorMessage;
  }

  public long getPaymentDate() {
    return _paymentDate;
  }

  public int getPaymentStatus() {
    return _paymentStatus;
  }

  public String getTransId() {
    return _transId;
  }

  public boolean isCardSwipe() {
    return _isCardSwipe;
  }

  /**
   * Each status check tests a single value, so a status matching none of the three makes all three
   * return false.
   */
  public boolean isPaymentApproved() {
    return _paymentStatus == WorkOrder.PaymentStatus.Paid.toInt();
  }

  public boolean isPaymentFailed() {
    return _paymentStatus == WorkOrder.PaymentStatus.NotPaid.toInt();
  }

  public boolean isPaymentPending() {
    return _paymentStatus == WorkOrder.PaymentStatus.Pending.toInt();
  }

  public void setAuthorizationId(String authorizationId) {
    _authorizationId = authorizationId;
  }

  public void setBillingAddress(String address) {
    _billingAddress = address;
  }

  public void setBillingZipCode(String zipCode) {
    _billingZipCode = zipCode;
  }

  public void setCardSwipe(boolean isCardSwipe) {
    _isCardSwipe = isCardSwipe;
  }

  public void setErrorCode(String errorCode) {
    _errorCode = errorCode;
  }

  public void setErrorMessage(String errorMessage) {
    _errorMessage = errorMessage;
  }

  public void setPaymentDate(long paymentDate) {
    _paymentDate = paymentDate;
  }

  public void setPaymentStatus(int paymentStatus) {
    _paymentStatus = paymentStatus;
  }

  public void setTransId(String transId) {
    _transId = transId;
  }

  /**
   * Lists only this class's fields. The number, name, amount and memo from the superclass are left
   * out.
   */
  @Override
  public String toString() {
    return "PaymentResultInfo{" +
        "_paymentStatus=" + _paymentStatus +
        ", _paymentDate=" + _paymentDate +
        ", _transId='" + _transId + '\'' +
        ", _authorizationId='" + _authorizationId + '\'' +
        ", _errorCode='" + _errorCode + '\'' +
        ", _errorMessage='" + _errorMessage + '\'' +
        ", _billingAddress='" + _billingAddress + '\'' +
        ", _billingZipCode='" + _billingZipCode + '\'' +
        ", _isCardSwipe=" + _isCardSwipe +
        '}';
  }

  @Override
  public void writeToParcel(ParcelWriter writer) {
    // Written after the superclass fields, in the same order the private reader constructor reads
    // them.
    super.writeToParcel(writer);
    writer.writeBool(_isCardSwipe);
    writer.writeInt(_paymentStatus);
    writer.writeLong(_paymentDate);
    writer.writeString(_transId);
    writer.writeString(_authorizationId);
    writer.writeString(_errorCode);
    writer.writeString(_errorMessage);
    writer.writeString(_billingAddress);
    writer.writeString(_billingZipCode);
  }

  /**
   * For credit card methods, only the last four characters of the number are copied. The billing
   * address is split into text without the zip and the zip alone. CVV and expiry are not carried
   * over, and the status fields keep their defaults until set. The payment method type must be
   * set, or this call fails.
   */
  public PaymentResultInfo(PaymentInfo paymentInfo) {
    super(paymentInfo, paymentInfo.getPaymentMethodType().isCreditCardType());
    this._billingAddress = paymentInfo.getBillingAddress().getFullAddressWithoutZip();
    this._billingZipCode = paymentInfo.getBillingAddress().getZip();
  }

  /**
   * Reads the superclass first, then these fields in the order writeToParcel writes them.
   */
  private PaymentResultInfo(ParcelReader reader) {
    super(reader);
    _isCardSwipe = reader.readBool();
    _paymentStatus = reader.readInt();
    _paymentDate = reader.readLong();
    _transId = reader.readString();
    _authorizationId = reader.readString();
    _errorCode = reader.readString();
    _errorMessage = reader.readString();
    _billingAddress = reader.readString();
    _billingZipCode = reader.readString();
  }
}
