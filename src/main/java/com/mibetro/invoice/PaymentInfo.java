/*
 * Collects the input for making a payment. It adds a method type, card expiry, CVV, billing
 * address and a full-mode flag to the shared payment fields. It is parcelled by appending its
 * fields after the superclass fields and read back in the same order. PaymentResultInfo is built
 * from it to record the outcome.
 */
package com.mibetro.invoice;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.helpers.address.StreetAddress;
import com.mibetro.staticdata.PaymentMethod;

public class PaymentInfo extends PaymentCommonInfo {
  private boolean _isFullMode;
  private PaymentMethod.PaymentMethodType _paymentMethodType;
  private int _ccExpMonth;
  private int _ccExpYear4Digits;
  private String _ccCVV;
  /**
   * Starts as an empty address, so callers can read and fill it without a null check unless they
   * replace it with null.
   */
  private StreetAddress _billingAddress = new StreetAddress();

  public PaymentInfo(StorageId woId) {
    super(woId);
  }

  public StreetAddress getBillingAddress() {
    return _billingAddress;
  }

  public String getCcCVV() {
    return _ccCVV;
  }

  public int getCcExpMonth() {
    return _ccExpMonth;
  }

  public int getCcExpYear4Digits() {
    return _ccExpYear4Digits;
  }

  public PaymentMethod.PaymentMethodType getPaymentMethodType() {
    return _paymentMethodType;
  }

  /**
   * Depends on the method type being set first. With no type set, this call fails on the null
   * field.
   */
  public boolean isCreditCard() {
    return _paymentMethodType.isCreditCardType();
  }

  public boolean isFullMode() {
    return _isFullMode;
  }

  public void setBillingAddress(StreetAddress billingAddress) {
    this._billingAddress = billingAddress;
  }

  public void setCcCVV(String ccCVV) {
    // Trims surrounding whitespace. Null is kept as null.
    this._ccCVV = ccCVV == null ? ccCVV : ccCVV.trim();
  }

  public void setCcExpMonth(int ccExpMonth) {
    this._ccExpMonth = ccExpMonth;
  }

  public void setCcExpYear4Digits(int ccExpYear4Digits) {
    this._ccExpYear4Digits = ccExpYear4Digits;
  }

  public void setFullMode(boolean fullMode) {
    this._isFullMode = fullMode;
  }

  public void setPaymentMethodType(PaymentMethod.PaymentMethodType pmType) {
    _paymentMethodType = pmType;
  }

  @Override
  public void writeToParcel(ParcelWriter writer) {
    // The superclass fields come first, then these fields, in the order the private reader
    // constructor reads them back.
    super.writeToParcel(writer);
    writer.writeBool(_isFullMode);
    writer.writeSerializable(_paymentMethodType);
    writer.writeInt(_ccExpMonth);
    writer.writeInt(_ccExpYear4Digits);
    writer.writeString(_ccCVV);
    writer.writeMibetroParcelable(_billingAddress);
  }

  private PaymentInfo(ParcelReader reader) {
    super(reader);
    _isFullMode = reader.readBool();
    _paymentMethodType = (PaymentMethod.PaymentMethodType) reader.readSerializable();
    _ccExpMonth = reader.readInt();
    _ccExpYear4Digits = reader.readInt();
    _ccCVV = reader.readString();
    _billingAddress = (StreetAddress) reader.readMibetroParcelable();
  }
}
