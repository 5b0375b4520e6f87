/*
 * Static checks for postal codes, email addresses, hosts and phone numbers, plus one routine that
 * rewrites decimal strings into a short canonical form. isValidZipCode picks the US or Canadian
 * check from a CountryState, and looksLikePhoneNumber counts digits through stripNonDigits before
 * applying PHONE_PATTERN. The state-free methods can be called in any order. Methods that call
 * String methods directly on their argument throw NullPointerException for null.
 */
package com.mibetro.common.utils.tools;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.ui.helpers.address.CountryState;

import java.util.regex.Pattern;

public final class Validation
{
    private static final String TAG = Validation.class.getSimpleName();

    private static final Pattern NON_DIGITS_PATTERN =
            Pattern.compile("[^0-9]+");
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
    private static final Pattern PHONE_PATTERN =
            Pattern.compile("^\\+?[0-9 \\-\\#\\*\\(\\)\\.]{5,20}$");


    private Validation()
    {
    } // hides constructor

    public static boolean isValidCanadianPostalCode(String postalCode)
    {
        // The first letter comes from a restricted set, then digit, letter, any number of spaces,
        // digit, letter, digit; "K1A 0B1" and "K1A0B1" both pass, and lowercase letters fail.
        return postalCode.matches("^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1} *\\d{1}[A-Z]{1}\\d{1}$");
    }

    public static boolean isValidEmailsList(String emails)
    {
        for (String email : emails.split("[,;]"))
        {
            final String extraBlankRemoved = email.trim();
            final boolean isValid;
            isValid = extraBlankRemoved.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
            if (!isValid)
            {
                return false;
            }
        }
        return true;
    }
    public static boolean isValidHost(String host)
    {
        return !Tools.isEmpty(host) &&
               host.contains(".") &&
               !host.contains(" ");
    }

    public static boolean isValidPhone(String mobilePhone)
    {
        // The length limit is applied before whitespace is removed, so spaces count toward the 20
        // characters.
        if (mobilePhone.length() > 20)
        {
            return false;
        }
        final String phoneNoSpaces = mobilePhone.replaceAll("\\s", "");
        if (phoneNoSpaces.length() < 3)
        {
            return false;
        }
        if (!phoneNoSpaces.matches("[0-9\\-\\+\\*\\#\\(\\)]+"))
        {
            return false;
        }
        // A string such as "***" passes the character check above but has no digit, so it is
        // rejected here.
        if (!phoneNoSpaces.matches(".*[0-9]+.*"))
        {
            return false;
        }
        return true;
    }

    public static boolean isValidUSZipCode(String zipCode)
    {
        return zipCode.matches("^\\d{5}(-\\d{4})?$");
    }

    public static boolean isValidZipCode(String zipCode, CountryState countryState)
    {
        // Without a country, either format is accepted, e.g. "12345-6789" or "K1A 0B1".
        if (null == countryState)
        {
            return isValidUSZipCode(zipCode) || isValidCanadianPostalCode(zipCode);
        }
        if (CountryState.Country.UNITED_STATES == countryState.country)
        {
            return isValidUSZipCode(zipCode);
        }
        else if (CountryState.Country.CANADA == countryState.country)
        {
            return isValidCanadianPostalCode(zipCode);
        }
        else
        {
            // Any other country is only logged and accepted, so the zip code is not checked at
            // all.
            Log.e(TAG, "Unexpected state " + countryState.country.getDisplayableName());
            return true;
        }
    }

    public static boolean looksLikeEmailAddress(String guess)
    {
        return EMAIL_PATTERN.matcher(guess).matches();
    }

    public static boolean looksLikePhoneNumber(String guess)
    {
        // Digits are counted apart from the pattern, so "(555) 123-4567" gives 10 digits and then
        // matches the 5 to 20 allowed characters.
        String digitsOnly = stripNonDigits(guess);
        if (digitsOnly.length() < 5 || digitsOnly.length() > 20)
        {
            return false;
        }
        return PHONE_PATTERN.matcher(guess).matches();
    }

    /**
     * Truncates rather than rounds: "-007.2500" with maxDecimals 3 skips the two zeroes to give
     * int part "7", keeps 3 decimals "250", trims the trailing zero and returns "-7.25", while
     * "1.239" with 2 gives "1.23".
     */
    public static String normalizeDecimalValue(String value, int maxDecimals)
    {
        value = Tools.nvl(value).trim();
        if (Tools.isEmpty(value))
        {
            return "";
        }
        int sign = 0;
        // skip '-' sign
        if (value.charAt(0) == '-')
        {
            // A leading '-' makes sign 1, so it doubles as the index where digits start.
            sign = 1;
        }
        // calculate  dot position
        int decimalDot = value.indexOf('.');
        int intPartEnd = decimalDot < 0 ? value.length() : decimalDot;
        // skip leading zeroes
        int firstDigit = sign;
        while (firstDigit < intPartEnd && value.charAt(firstDigit) == '0')
        {
            firstDigit += 1;
        }
        String fracPart = "";
        String intPart = value.substring(firstDigit, intPartEnd);
        if (decimalDot >= 0) // there is dot
        {
            int fracPartSize = Math.min(value.length() - decimalDot - 1, maxDecimals);
            // The loop walks back from the last kept decimal and stops at the first non-zero, so
            // maxDecimals 0 drops the fraction entirely.
            while (fracPartSize > 0 && value.charAt(decimalDot + fracPartSize) == '0')
            {
                fracPartSize -= 1;
            }
            // Now we got number of decimals for output
            fracPart = value.substring(decimalDot + 1, decimalDot + 1 + fracPartSize);
        }
        if (intPart.length() == 0 && fracPart.length() == 0)
        {
            // Reached for inputs like "-0.0" or "000", so a negative zero loses its sign.
            return "0";
        }
        StringBuilder trimedNumeric = new StringBuilder(value.length() + 1);
        if (sign != 0)
        {
            trimedNumeric.append('-');
        }
        // An empty integer part becomes "0", so "-.5" returns "-0.5".
        trimedNumeric.append(intPart.length() == 0 ? "0" : intPart);
        if (fracPart.length() != 0)
        {
            trimedNumeric.append('.');
            trimedNumeric.append(fracPart);
        }
        return trimedNumeric.toString();
    }

    public static String stripNonDigits(String value)
    {
        // Removes every run of characters other than ASCII digits, e.g. "(555) 123" becomes
        // "555123".
        return NON_DIGITS_PATTERN.matcher(value).replaceAll("");
    }
}
