/*
 * String helpers for joining lists with delimiters, splitting comma-separated and pipe-delimited
 * escaped lists, padding, truncating and cleaning text. A pair of methods measures and truncates
 * text with each lone "\n" counted as the two characters "\r\n". The generic joinList does the
 * joining for the String overload through a StringGetter; joinUiList and the two joinIdsList
 * overloads repeat the same pattern on their own. The class keeps no state besides constants.
 */
package com.mibetro.common.utils.tools;

import com.mibetro.common.Displayable;
import com.mibetro.common.messages.BaseOnlineListDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * StringTools - Helpers for handling strings (utility class)
 *
 */
public final class StringTools
{
    private StringTools()
    {
        // utility class, no instances
    }

    private static final String TAG = "StringTools";
    public static final String ELLIPSIS = "...";

    /**
     * Prepends appendStr count times: ("0", 3, "7") gives "0007", and a count of zero or less
     * returns str unchanged.
     */
    public static String appendStringAtStart(String appendStr, int count, String str)
    {
        String ret = str;
        for (int i = 0; i < count; i++)
        {
            ret = appendStr.concat(ret);
        }
        return ret;
    }

    /**
     * Returns whether the given CharSequence is null or has no characters.
     *
     * @param str the character sequence to check (may be {@code null} or empty)
     * @return {@code true} if the character sequence is null or has zero
     * length
     */
    public static boolean isEmpty(CharSequence str)
    {
        return str == null || str.length() == 0;
    }

    /**
     * Joins server IDs with a bare comma and no spaces; an empty list gives "".
     */
    public static String joinIdsList(List<? extends BaseOnlineListDataObject> list)
    {
        StringBuilder retval = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
        {
            if (i != 0)
            {
                retval.append(",");
            }
            retval.append(list.get(i).getServerId());
        }
        return retval.toString();
    }

    public static String joinIdsList(int[] list)
    {
        StringBuilder retval = new StringBuilder();
        for (int i = 0; i < list.length; i++)
        {
            if (i != 0)
            {
                retval.append(",");
            }
            retval.append(list[i]);
        }
        return retval.toString();
    }

    /**
     * Join string values from the list
     * @param list List of items
     * @param delimiter Delimiter
     * @param stringGetter Object to extract a string value out of the list item
     * @return String values joined by delimiter
     */
    public static <T> String joinList(List<T> list,
                                      String delimiter,
                                      StringGetter<? super T> stringGetter)
    {
        // A null or empty list gives "" rather than null; one item gives that item's string with
        // no delimiter.
        if (list != null && list.size() > 0)
        {
            final StringBuilder str = new StringBuilder();
            boolean first = true;
            for (T item : list)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    str.append(delimiter);
                }
                str.append(stringGetter.getString(item));
            }
            return str.toString();
        }
        return "";
    }

    public interface StringGetter<T> {
        String getString(T item);
    }

    /**
     * Passes each string through unchanged, so it matches the generic joinList.
     */
    public static String joinList(List<String> list, String delimiter)
    {
        return joinList(list, delimiter, new StringGetter<String>() {
            @Override
            public String getString(String item) {
                return item;
            }
        });
    }

    public static String joinUiList(List<? extends Displayable> list, String delimiter)
    {
        // Uses each item's display name; a null or empty list gives "".
        if (list != null && list.size() > 0)
        {
            final StringBuilder str = new StringBuilder();
            boolean first = true;
            for (Displayable item : list)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    str.append(delimiter);
                }
                str.append(item.getDisplayableName());
            }
            return str.toString();
        }
        return "";
    }

    // Length of the string when every lone "\n" is counted as a "\r\n" sequence
    public static int newLineAwareLength(final CharSequence str) {
        int nLength = 0;
        char chPrevious = '\0';
        // For "a\n b\r\n c" written without spaces, a, b, c and \r count 1 each, the lone \n
        // counts 2 and the \n after \r counts 1, so the total is 7.
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '\n') {
                if (chPrevious != '\r') {
                    nLength += 2;
                } else {
                    ++nLength;
                }
            } else {
                ++nLength;
            }
            chPrevious = ch;
        }
        return nLength;
    }

    // Truncates the string so that its length, with every lone "\n" counted as "\r\n", fits nMaxLength
    public static CharSequence newLineAwareTruncate(final CharSequence str, final int nMaxLength) {
        // Builds the expanded text with a '\r' inserted before each lone '\n', so sbResult's
        // length is the newline-aware length seen so far; when the limit is never reached, the
        // whole input is returned.
        final StringBuilder sbResult = new StringBuilder();
        char chPrevious = '\0';
        int nLastSafeIndex = str.length();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '\n') {
                if (chPrevious != '\r') {
                    sbResult.append('\r'); // replace \n with \r\n
                }
            }

            sbResult.append(ch);
            // Once the limit is reached, source index i is dropped if it overshoots or ends on
            // '\r'. For "ab\ncd", limit 4 gives "ab\n" and limit 3 gives "ab", and "ab\r\n" with
            // limit 3 gives "ab", so a "\r\n" pair is never split.
            if (sbResult.length() >= nMaxLength) {
                nLastSafeIndex = i;
                if (sbResult.length() == nMaxLength && sbResult.charAt(sbResult.length() - 1) != '\r') {
                    ++nLastSafeIndex;
                }
                break;
            }

            chPrevious = ch;
        }
        return str.subSequence(0, nLastSafeIndex);
    }

    public static String nvl(String str)
    {
        return str == null ? "" : str;
    }

    public static String padCenter(String src, int padTo)
    {
        int extra = src.length();
        if (padTo <= extra)
        {
            return src;
        }
        extra = padTo - extra;
        int left = extra / 2;
        // When the padding is odd, the extra space goes before src: ("ab", 5) gives "  ab ".
        int right = left + (extra % 2);
        StringBuilder sb = new StringBuilder(padTo);
        for (int i = 0; i < right; i++)
        {
            sb.append(' ');
        }
        sb.append(src);
        for (int i = 0; i < left; i++)
        {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * ("7", 3, '0') gives "007"; a padTo no longer than src returns src as is.
     */
    public static String padLeft(String src, int padTo, char padWith)
    {
        int extra = src.length();
        if (padTo <= extra)
        {
            return src;
        }
        extra = padTo - extra;
        StringBuilder sb = new StringBuilder(padTo);
        for (int i = 0; i < extra; i++)
        {
            sb.append(padWith);
        }
        return sb.append(src).toString();
    }

    public static String replaceNewLinesWithCommas(String str)
    {
        // Only runs of '\n' are replaced, so "a\n\nb" gives "a, b" and any '\r' is left in place.
        return str.replaceAll("\n+", ", ");
    }

    public static String replaceNewLinesWithSpaces(String str)
    {
        return str.replaceAll("[\r\n]+", " ");
    }

    public static String replaceUnqualifiedCharForOkhttpHeader(String value)
    {
        StringBuilder builder = new StringBuilder();
        if (value == null) {
            return "";
        }
        int vlen = value.length();
        for (int i =0; i < vlen; i++) {
            char c = value.charAt(i);
            // Drops control characters below 0x20 except tab, and everything from 0x7f up, which
            // includes all non-ASCII text; a null value gives "".
            if (((c <= '\u001f') && (c != '\t')) || (c >= '\u007f')) {
                builder.append("");
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Splits on '|', with a backslash escaping the next character: "a\|b|c" gives ["a|b", "c"]. An
     * empty string gives an empty array, and a trailing '|' adds no empty element.
     */
    public static String[] splitEscapedList(String str)
    {
        ArrayList<String> retval = new ArrayList<String>();
        StringBuilder sb = new StringBuilder(str);
        int i = 0;
        while (sb.length() > 0)
        {
            // A backslash in the last position has nothing after it to escape, so it stays as a
            // literal character.
            if (i < sb.length() && i + 1 < sb.length())
            {
                if (sb.charAt(i) == '\\')
                {
                    // drop the backslash and skip the escaped character
                    sb.delete(i, i + 1);
                    // After the backslash is deleted, the escaped character sits at i, and this
                    // step moves past it so a '|' there is not treated as a separator.
                    i++;
                    continue;
                }
            }
            if (i == sb.length() || sb.charAt(i) == '|')
            {
                retval.add(sb.toString().substring(0, i));
                // Removes the segment and its '|' (or only the segment at the end of the text),
                // then restarts scanning at the front of what is left.
                sb.delete(0, Math.min(i + 1, sb.length()));
                i = 0;
                continue;
            }
            i++;
        }

        String[] strRet = new String[retval.size()];
        retval.toArray(strRet);

        return strRet;
    }

    /**
     * Parses comma-separated integers and skips empty segments: "1,,2," gives [1, 2] and "" gives
     * an empty list. Integer.valueOf throws NumberFormatException on any other text.
     */
    public static List<Integer> splitIntList(String str)
    {
        List<Integer> res = new ArrayList<Integer>();
        int prevIndex = 0;
        while (true)
        {
            int index = str.indexOf(',', prevIndex);
            if (index == -1)
            {
                break;
            }
            String value = str.substring(prevIndex, index);
            if (value.length() != 0)
            {
                res.add(Integer.valueOf(value));
            }
            prevIndex = index + 1;
        }

        if (str.length() != 0)
        {
            String value = str.substring(prevIndex);
            if (value.length() != 0)
            {
                res.add(Integer.valueOf(value));
            }
        }
        return res;
    }

    /**
     * Two nulls are equal, one null is never equal, and otherwise leading and trailing whitespace
     * is ignored.
     */
    public static boolean trimmedEquals(String str1, String str2)
    {
        if (str1 == null)
        {
            return str2 == null;
        }
        else
        {
            return str2 != null && str1.trim().equals(str2.trim());
        }
    }

    public static String truncateString(String str, int maxLength)
    {
        if (str != null && str.length() > maxLength)
        {
            // Above 8, the result is exactly maxLength with "..." in the last three places:
            // ("abcdefghijk", 10) gives "abcdefg...". At 8 or below, the text is cut with no
            // ellipsis.
            if (maxLength > 8)
            {
                return str.substring(0, maxLength - 3) + ELLIPSIS;
            }
            else
            {
                return str.substring(0, maxLength);
            }
        }
        else
        {
            return str;
        }
    }

    public static String truncateStringSmart(String str, int maxLength)
    {
        if (str != null && str.length() > maxLength)
        {
            // Scans backward from maxLength+5 to just above max(maxLength-5, 8), looking for a
            // break near the limit. For maxLength 20 that is indexes 25 down to 16, so the result
            // may run past maxLength.
            for (int i = Math.min(maxLength + 5, str.length() - 1); i > Math.max(maxLength - 5, 8); i--)
            {
                // Closing punctuation stays before the ellipsis, while whitespace, '.', '-' and
                // '(' are cut off.
                if (",;!?:)".indexOf(str.charAt(i)) >= 0)
                {
                    return str.substring(0, i + 1) + ELLIPSIS;
                }
                if (" .\t\r\n-(".indexOf(str.charAt(i)) >= 0)
                {
                    return str.substring(0, i) + ELLIPSIS;
                }
            }
            // When the window has no break character, the plain cut of truncateString is used.
            return truncateString(str, maxLength);
        }
        else
        {
            return str;
        }
    }

}
