package com.mibetro.common.utils.tools;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Value object containing value of a text field.
 * Mainly used to maintain the mapping between string values and the internal data value.
 */
public class TextEditValue<T extends Serializable>
    implements MibetroParcelable
{
    /**
     * String as displayed in the UI
     */
    private String _stringValue;

    /**
     * Helper flag indicating whether the value should be treated as valid (true) or invalid (false)
     */
    private boolean _hasValidFormat;

    /**
     * Internal value of a field.
     * If (_stringValue) is empty field - value is set to null
     */
    private T _value;

    /**
     * Empty text value -- use this instead of null so that views can be cleared without a null handling
     * @param isValid Whether the empty value is treated as valid
     * @return Empty value with the given validity
     */
    public static <T extends Serializable> TextEditValue<T> createEmpty(boolean isValid)
    {
        // Empty text always carries a null value.
        return new TextEditValue<T>("", isValid, null);
    }

    public static <T extends Serializable> TextEditValue<T> createInvalid(String stringValue)
    {
        return new TextEditValue<T>(stringValue, false, null);
    }

    /**
     * Fields are read in the order writeToParcel writes them: string, flag, value.
     */
    private TextEditValue(ParcelReader readerIn)
    {
        _stringValue = readerIn.readString();
        _hasValidFormat = readerIn.readBool();
        _value = (T)readerIn.readSerializable();
    }

    public TextEditValue(final T value)
    {
        // A null value gives "" and is still marked valid.
        this(value, value != null ? value.toString() : "");
    }

    public TextEditValue(final T value, final String stringValue)
    {
        this(stringValue, true, value);
    }

    public TextEditValue(final String stringValue, boolean hasValidFormat, final T value)
    {
        _hasValidFormat = hasValidFormat;
        _value = value;
        _stringValue = stringValue;
    }

    public String getStringValue()
    {
        return _stringValue;
    }

    public T getValue()
    {
        return _value;
    }

    public boolean hasValidUiValue()
    {
        return _hasValidFormat;
    }

    /**
     * Parses a user-entered decimal value
     * @param value User-entered value
     * @param maxIntegerDigits Maximum number of digits in the integer part, passed to the normalization
     * @return Parsed value, an empty value if nothing remains after normalization, or an invalid value
     */
    public static TextEditValue<BigDecimal> decimalFromString(final String value,
                                                              final int maxIntegerDigits)
    {
        // Validity comes from the normalized text, but the stored string is the raw input. Nothing
        // left after normalization gives an empty, invalid value and drops the input.
        final String finalValue = Validation.normalizeDecimalValue(value, maxIntegerDigits);
        if (Tools.isEmpty(finalValue))
        {
            return TextEditValue.createEmpty(false);
        }
        try
        {
            final BigDecimal theValue = new BigDecimal(finalValue);
            return new TextEditValue<BigDecimal>(value, true, theValue);
        }
        catch (NumberFormatException nfe)
        {
            return TextEditValue.createInvalid(value);
        }
    }

    public static TextEditValue<Integer> integerFromString(String value)
    {
        // The input is not trimmed, so " 5" or an out-of-range number yields an invalid value that
        // keeps the text.
        if (Tools.isEmpty(value))
        {
            return TextEditValue.createEmpty(false);
        }
        try
        {
            return new TextEditValue<Integer>(value, true, Integer.valueOf(value));
        }
        catch (NumberFormatException nfe)
        {
            return TextEditValue.createInvalid(value);
        }
    }

    @Override
    public String toString()
    {
        return "TextEditValue{" +
                "_stringValue='" + _stringValue + '\'' +
                ", _value=" + _value +
                ", _hasValidFormat=" + _hasValidFormat +
                '}';
    }


    @Override
    public void writeToParcel(ParcelWriter writerOut)
    {
        // The order must match the ParcelReader constructor.
        writerOut.writeString(_stringValue);
        writerOut.writeBool(_hasValidFormat);
        writerOut.writeSerializable(_value);
    }
}
