/*
 * Payment method read from server XML. Its single-letter type decides whether it is handled as a
 * credit card.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PaymentMethod extends StaticData implements Displayable {

    public enum PaymentMethodType {
        A, C, D, M, O, S, T, V;

        /**
         * Five of the eight letters, A, D, M, T and V, count as credit card types; C, O and S do
         * not.
         */
        public boolean isCreditCardType() {
            switch (this) {
                case A:
                case D:
                case M:
                case T:
                case V:
                    return true;
                default:
                    return false;
            }
        }
    }

    @DatabaseField
    private PaymentMethodType _type;

    public PaymentMethodType getType() {
        return _type;
    }

    public boolean isCreditCardType() {
        // Relies on the type set by updateFromXml; while the type is still null, this throws
        // NullPointerException.
        return _type.isCreditCardType();
    }
    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        // valueOf needs an exact, case-sensitive match to one constant name; any other text throws
        // IllegalArgumentException.
        _type = PaymentMethodType.valueOf(elem.getAttributeValue("t"));
    }
}
