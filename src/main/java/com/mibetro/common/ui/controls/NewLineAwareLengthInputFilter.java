/*
 * Limits text typed into a field to a maximum measured by StringTools.newLineAwareLength rather
 * than by raw char count. The filter works out how much existing text survives an edit and
 * truncates the incoming text to fit what is left. The static convertStandardLengthFilter
 * overloads swap a platform LengthFilter for this filter, reading its limit by reflection, for a
 * single filter, a filter array or a TextView's current filters.
 */
package com.mibetro.common.ui.controls;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import com.mibetro.common.Log;
import com.mibetro.common.utils.tools.StringTools;

import java.lang.reflect.Field;

public class NewLineAwareLengthInputFilter implements InputFilter {
    private static final String TAG = NewLineAwareLengthInputFilter.class.getSimpleName();

    private final int _maxLength;

    public NewLineAwareLengthInputFilter(int maxLength) {
        _maxLength = maxLength;
    }

    public static InputFilter convertStandardLengthFilter(InputFilter.LengthFilter lengthFilter) {
        try {
            // Reads the platform filter's private limit field by reflection; on any failure the
            // original LengthFilter is returned, so the field keeps its plain char-count limit.
            Field field = InputFilter.LengthFilter.class.getDeclaredField("mMax");
            field.setAccessible(true);
            int maxVal = field.getInt(lengthFilter);
            return new NewLineAwareLengthInputFilter(maxVal);
        } catch (Exception ce) {
            Log.e(TAG, "Failed to get max length from lengthFilter", ce);
            return lengthFilter;
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // An empty source is a deletion; null tells the framework to accept the edit as is.
        if (source.length() == 0) {
            return null;
        }

        String destBefore;
        String destAfter;
        if (dstart > 0) {
            destBefore = dest.subSequence(0, dstart).toString();
        } else {
            destBefore = "";
        }

        if (dend < dest.length()) {
            destAfter = dest.subSequence(dend, dest.length()).toString();
        } else {
            destAfter = "";
        }
        int dbLength = StringTools.newLineAwareLength(destBefore);
        int daLength = StringTools.newLineAwareLength(destAfter);

        // Only text outside the replaced range dest[dstart, dend) counts, so replacing a selection
        // frees its length. E.g. a max of 10 with kept parts measuring 7 leaves 3 for the source;
        // at 0 or below, the empty string rejects the insertion.
        int remain = _maxLength - (dbLength + daLength);
        if (remain <= 0) {
            return "";
        }

        return StringTools.newLineAwareTruncate(source.subSequence(start, end), remain);
    }

    public int getMaxLength() {
        return _maxLength;
    }

    public static InputFilter[] convertStandardLengthFilter(InputFilter[] filters) {
        for (int i = 0; i < filters.length; i++) {
            InputFilter filter = filters[i];
            if (filter instanceof InputFilter.LengthFilter) {
                // Works on a copy so the caller's array is left unchanged; only the first
                // LengthFilter found is replaced.
                InputFilter[] array = new InputFilter[filters.length];
                System.arraycopy(filters, 0, array, 0, filters.length);
                array[i] = convertStandardLengthFilter((InputFilter.LengthFilter) filter);
                return array;
            }
        }
        return filters;
    }

    public static void convertStandardLengthFilter(TextView textView) {
        textView.setFilters(convertStandardLengthFilter(textView.getFilters()));
    }
}
