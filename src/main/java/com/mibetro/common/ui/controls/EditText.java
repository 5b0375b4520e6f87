/*
 * AppCompatEditText that changes, at construction, the length filters from XML into newline-aware
 * ones. getStringValue returns trimmed text for all fields except password-variation ones.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText extends AppCompatEditText {

	public EditText(Context context) {
		this(context, null);
	}

	public EditText(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public EditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Intercept limit length filter
		NewLineAwareLengthInputFilter.convertStandardLengthFilter(this);
	}

	private boolean isPasswordField() {
		// Masking keeps only the variation bits of the input type, so a text class combined with
		// the password variation still matches.
		final int variation = getInputType() & InputType.TYPE_MASK_VARIATION;

		return (InputType.TYPE_TEXT_VARIATION_PASSWORD == variation 
				|| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == variation);
	}
	
	/**
	 * Calls Trim only for not password fields.
	 */
	public String getStringValue() {
		final String res = getText().toString();
		// Password text keeps its spaces because they may be part of the secret.
		return !isPasswordField() ? res.trim() : res;
	}

	public void setMaxLengthFilter(final int length) {
		// A length of zero or less leaves the existing filters unchanged.
		if (length > 0) {
			setFilters(new InputFilter[]{ new NewLineAwareLengthInputFilter(length) });
		}
	}
    
}
