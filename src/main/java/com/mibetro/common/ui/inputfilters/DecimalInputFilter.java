/*
 * Restricts an edit field to decimal numbers with at most a set count of digits before and after
 * the point, optionally with a leading minus. DigitsKeyListener first drops disallowed characters.
 * The text the edit would produce is then matched against a regex built from the limits, and the
 * whole change is kept or rejected.
 */
package com.mibetro.common.ui.inputfilters;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class DecimalInputFilter extends DigitsKeyListener {
    private boolean allowSigned;
    private int beforeDot, afterDot;

    public DecimalInputFilter(int typeBeforeDot, int typeAfterDot) {
        this(typeBeforeDot, typeAfterDot, false);
    }

    public DecimalInputFilter(int typeBeforeDot, int typeAfterDot, boolean allowSigned) {
        // The parent listener accepts digits, the point and, when signed, a minus sign.
        super(allowSigned, true);
        this.allowSigned = allowSigned;
        this.beforeDot = typeBeforeDot;
        this.afterDot = typeAfterDot;
    }

    private boolean isValid(String input) {
        // An empty result is allowed so the field can be cleared completely.
        if (input.equals("")) {
            return true;
        }

        if (allowSigned) {
            // With beforeDot 3 and afterDot 2, "123.45", "-12." and ".5" match, but "1234" and
            // "1.234" fail. Both counts use {0,n}, so a lone "." also passes.
            return input.matches("^(\\-)?[0-9]{0," + this.beforeDot + "}(\\.[0-9]{0," + this.afterDot + "})?$");
        } else {
            return input.matches("^[0-9]{0," + this.beforeDot + "}(\\.[0-9]{0," + this.afterDot + "})?$");
        }

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence digitsFilter = super.filter(source, start, end, dest, dstart, dend);
        // A non-null result means the parent changed the inserted text, so the indexes are reset
        // to cover the whole of it.
        if (digitsFilter != null) {
            source = digitsFilter;
            start = 0;
            end = digitsFilter.length();
        }

        String input = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        if (isValid(input)) {
            return new SpannableStringBuilder(source, start, end);
        } else {
            // Returning the replaced part of dest unchanged leaves the field as it was.
            return dest.subSequence(dstart, dend);
        }
    }
}
