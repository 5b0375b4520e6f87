/*
 * Holds the payment fields shared by a payment request and its result: the work order id, card or
 * account number, name, amount as text, memo and payment method id. Subclasses extend the parcel
 * format by writing their own fields after the ones written here. The copy constructor can mask
 * the number down to its last four characters as it copies. getSecuredCCNumber builds a display
 * form from those same last four characters.
 */
package com.mibetro.invoice;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

public abstract class PaymentCommonInfo implements MibetroParcelable {
  private final StorageId _woId;
  private String _number;
  private String _name;
  private String _amount;
  private String _memo;
  private int _paymentMethodId;

  /**
   * Reads the fields in exactly the order writeToParcel writes them. Any change to one must be
   * mirrored in the other and in subclass readers.
   */
  public PaymentCommonInfo(ParcelReader reader) {
    _woId = (StorageId) reader.readSerializable();
    _number = reader.readString();
    _name = reader.readString();
    _amount = reader.readString();
    _memo = reader.readString();
    _paymentMethodId = reader.readInt();
  }

  public String getAmount() {
    return _amount;
  }

  public String getCCNumberLast4Digits() {
    return getCCNumberLast4Digits(_number);
  }

  public String getMemo() {
    return _memo;
  }

  public String getName() {
    return _name;
  }

  public String getNumber() {
    return _number;
  }

  public int getPaymentMethodId() {
    return _paymentMethodId;
  }

  /**
   * Appends twelve asterisks with a dash after every fourth, then the last four characters. A
   * number ending in 1234 gives ****-****-****-1234.
   */
  public String getSecuredCCNumber() {
    StringBuilder sbSecuredNumber = new StringBuilder();
    for (int i=1; i<=12; i++) {
      sbSecuredNumber.append('*');
      if (i % 4 == 0) {
        sbSecuredNumber.append('-');
      }
    }
    sbSecuredNumber.append(getCCNumberLast4Digits());
    return sbSecuredNumber.toString();
  }

  public StorageId getWoId() {
    return _woId;
  }

  public void setAmount(String amount) {
    _amount = amount;
  }

  public void setMemo(String memo) {
    _memo = memo;
  }

  public void setName(String name) {
    _name = name;
  }

  public void setNumber(String number) {
    _number = number;
  }

  public void setPaymentMethodId(int paymentMethodId) {
    _paymentMethodId = paymentMethodId;
  }

  @Override
  public void writeToParcel(ParcelWriter writer) {
    writer.writeSerializable(_woId);
    writer.writeString(_number);
    writer.writeString(_name);
    writer.writeString(_amount);
    writer.writeString(_memo);
    writer.writeInt(_paymentMethodId);
  }

  /**
   * Null, empty, or four characters or fewer are returned unchanged. Longer numbers keep only
   * their last four characters, so "123456" gives "3456".
   */
  private static String getCCNumberLast4Digits(String ccNumber) {
    if (!Tools.isEmpty(ccNumber) && ccNumber.length() > 4) {
      return ccNumber.substring(ccNumber.length() - 4);
    } else return ccNumber;
  }

  /**
   * Only the work order id is set. The strings stay null and the method id stays 0 until the
   * setters run.
   */
  public PaymentCommonInfo(StorageId woId) {
    _woId = woId;
  }

  public PaymentCommonInfo(PaymentCommonInfo baseInfo, boolean securePaymentCardNumber) {
    this._woId = baseInfo.getWoId();
    // When masking, only the last four characters are kept. The full number never reaches the new
    // object.
    this._number = securePaymentCardNumber ? baseInfo.getCCNumberLast4Digits() : baseInfo.getNumber();
    this._name = baseInfo.getName();
    this._amount = baseInfo.getAmount();
    this._memo = baseInfo.getMemo();
    this._paymentMethodId = baseInfo.getPaymentMethodId();
  }
}
