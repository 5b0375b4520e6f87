/*
 * Accepts an edit to an expiry date field only when the full resulting text is one or two digits,
 * optionally followed by a slash and up to two digits, such as "1", "12/" or "12/25".
 */
package com.mibetro.common.ui.inputfilters;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Filter input for exp date field by [1-2 digits]/[optional 1-2 digits]
 */
public class ExpDateInputFilter implements InputFilter {
	/**
	 * The empty alternative between the two bars is what lets a bare trailing slash match.
	 */
	public static final String PATTERN = "[0-9]{1,2}([\\/]{1}||[\\/]{1}[0-9]{1,2})?";

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
			int dstart, int dend) {
		String input = dest.subSequence(0,dstart).toString() +
		    source.subSequence(start, end) + dest.subSequence(dend, dest.length()).toString();
		if(Pattern.matches(PATTERN, input)){
			// null keeps the edit as typed, and "" drops the inserted characters.
			return null;
		}
		else{
			return "";
        }
	}
}
