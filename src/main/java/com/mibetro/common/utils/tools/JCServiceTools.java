/*
 * Converts values to and from the text and byte forms used for JCService serialization: dates as
 * twelve-digit month-day-year-hour-minute-second strings, booleans as a leading '1', and ints as
 * four little-endian bytes. Each method is static and independent, and convertIntToByte is the
 * inverse of convertByteToInt.
 */
package com.mibetro.common.utils.tools;

import android.text.format.DateFormat;

import java.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper tools for JCService serialization
 *
 */
public final class JCServiceTools
{
    private static final String TAG = "JCServiceTools";

    private JCServiceTools()
    {
        // utility class, no instances
    }

    /**
     * Format local date and time in JCService format
     * @param dateTimeValue Time
     * @return JCService representation of time
     */
    public static String formatJCServiceDateTime(final long dateTimeValue)
    {
        return DateFormat.format("MMddyykkmmss", dateTimeValue).toString();
    }

    /**
     * Format UTC date and time in JCService format
     * @param dateTimeValue Time
     * @return JCService representation of time
     */
    public static String formatJCServiceUTCDateTime(final long dateTimeValue)
    {
        // The calendar carries the UTC zone, so the fields that get formatted are UTC rather than
        // device-local.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(dateTimeValue);
        return DateFormat.format("MMddyykkmmss", c).toString();
    }

    /**
     * Reads the first four bytes as little-endian, arr[0] lowest; {0x01,0x02,0x00,0x00} gives 513.
     * Masking with 0xff stops sign extension of negative bytes.
     */
    public static int convertByteToInt(byte[] arr)
    {
        int ret = ((arr[3] & 0xff) << 24);
        ret |= (arr[2] & 0xff) << 16;
        ret |= (arr[1] & 0xff) << 8;
        ret |= (arr[0] & 0xff);
        return ret;
    }

    public static byte[] convertIntToByte(int value) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
        DataOutputStream dos = new DataOutputStream(baos);
        // DataOutputStream writes big-endian, so the loop reverses the four bytes into
        // little-endian; 513 becomes {0x01,0x02,0x00,0x00}.
        dos.writeInt(value);
        byte[] temp = baos.toByteArray();
        byte[] ret = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            ret[i] = temp[3 - i];
        }
        return ret;
    }

    public static boolean parseJCServiceBool(String str)
    {
        // Only the first character counts: "1" and "10" are true, while null, "", "0" and "01" are
        // false.
        return str != null && str.length() != 0 && str.charAt(0) == '1';
    }

    public static long parseJCServiceDateTime(String dateStr)
    {
        if (dateStr == null || dateStr.length() == 0)
        {
            return 0L;
        }

        // Parses in the device's default time zone, so "013124153000" means 31 January, year 24,
        // 15:30:00 local time; null or empty input yields 0.
        SimpleDateFormat format = new SimpleDateFormat("MMddyyHHmmss", Locale.US);
        Date dt = format.parse(dateStr, new ParsePosition(0));
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        return cal.getTimeInMillis();
    }

}
