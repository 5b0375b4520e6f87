package com.mibetro.common.ui.inputfilters;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class MoneyInputFilter extends DigitsKeyListener {
	public MoneyInputFilter(boolean signed) {
		super(signed, true);
	}

	private int digits = 2;

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// run super method to disallow some characters
		CharSequence superFilter = super.filter(source, start, end, dest,
				dstart, dend);
		if (superFilter != null) {
			source = superFilter;
			// from previous filter we have filtered source, so get new start
			// and end
			start = 0;
			end = source.length();
		}

		// currently entering symbols
		int charsEntered = end - start;
		// Nothing is being inserted, such as on a deletion, so there is nothing to limit.
		if (charsEntered == 0) {
			return source;
		}

		int dlen = dest.length();
		// Find the position of the decimal point
		for (int i = 0; i < dstart; i++) {
			// A dot before the cursor means the insert lands in the fraction. With dest "1.5" and
			// 2 digits, typing "3" at the end gives 3-2+1=2, which is allowed. One more digit
			// makes 3, which is rejected.
			if (dest.charAt(i) == '.') {
				// entering after the decimal point, so check the count of
				// digits after it
				return (dlen - (i + 1) + charsEntered) <= digits ? new SpannableStringBuilder(
						source, start, end) : "";
			}
		}
		// check count of digits after a dot being entered
		for (int i = start; i < end; i++) {
			// The dot is being typed now. Digits after it in the source plus the text after dend
			// must fit the limit.
			if (source.charAt(i) == '.') {
				// found dot in the entered text
				if ((end - (i + 1) + (dlen - dend)) > digits) {
					// too many digits after the dot
					return "";
				} else {
					break;
				}
			}
		}
		return new SpannableStringBuilder(source, start, end);
	}

	/**
	 * The default is 2 digits after the dot.
	 */
	public void setDigits(int digits) {
		this.digits = digits;
	}
}
