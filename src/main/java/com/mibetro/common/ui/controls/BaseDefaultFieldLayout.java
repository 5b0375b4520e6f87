/*
 * Base for labelled form rows. It builds a nested LinearLayout tree: a vertical root, a padded
 * horizontal wrapper, a vertical content column that takes the spare width, and a horizontal
 * label/value row that starts with the label. Subclasses override buildView to add their value
 * views to that row, and they implement setGravity. With XML attributes, the constructor runs
 * buildView before parseXmlAttributes, so the views exist when the attributes are applied.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mibetro.devbrand.R;

abstract public class BaseDefaultFieldLayout extends LinearLayout {

	private LinearLayout _wrapperView;
	private LinearLayout _contentWrapperView;
	private TextView _labelView;
	private LinearLayout _labelValueWrapperView;

	public BaseDefaultFieldLayout(final Context context) {
		super(context);
		// buildView runs during super construction, before a subclass's field initializers, so
		// subclass fields assigned in an overridden buildView must not also have initializers, or
		// those initializers would overwrite them.
		buildView(context);
	}

	public BaseDefaultFieldLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		buildView(context);
		parseXmlAttributes(attrs);
	}

	public void buildView(final Context context) {
		// Init root layout
		setOrientation(VERTICAL);
		
		// Dimension values are cast to int, which truncates any fractional pixels.
		final int left = (int) context.getResources().getDimension(R.dimen.list_item_padding_left);
		final int right = (int) context.getResources().getDimension(R.dimen.list_item_padding_right);
		final int top = (int) context.getResources().getDimension(R.dimen.list_item_padding_top);
		final int bottom = (int) context.getResources().getDimension(R.dimen.list_item_padding_bottom);
		
		// Init wrapper
		_wrapperView = new LinearLayout(context);
		_wrapperView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_wrapperView.setOrientation(HORIZONTAL);
		_wrapperView.setPadding(left, top, right, bottom);
		
		addView(_wrapperView);
		
		// Init content wrapper
		_contentWrapperView = new LinearLayout(context);
		// Width 0 with weight 100 lets this column fill whatever width is left after views that
		// subclasses add to the wrapper, such as a trailing icon.
		_contentWrapperView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 100));
		_contentWrapperView.setOrientation(VERTICAL);
		
		_wrapperView.addView(_contentWrapperView);
		
		// Label and Value wrapper
		_labelValueWrapperView = new LinearLayout(context);
		_labelValueWrapperView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_labelValueWrapperView.setOrientation(HORIZONTAL);

		_contentWrapperView.addView(_labelValueWrapperView);

		// Init label
		_labelView = new TextView(context);
		// Width 0 with weight 45 gives the label a share of the row set against the weights of the
		// value views that subclasses add.
		_labelView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 45));
        _labelView.setGravity(Gravity.CENTER_VERTICAL);
		TextViewCompat.setTextAppearance(_labelView, R.style.TextAppearance_AppCompat_Medium_Primary);
		
		_labelValueWrapperView.addView(_labelView);
	}

	
	public LinearLayout getContentWrapperView() {
		return _contentWrapperView;
	}

	public LinearLayout getLabelValueWrapperView() {
		return _labelValueWrapperView;
	}

	public TextView getLabelView() {
		return _labelView;
	}

	public LinearLayout getWrapperView() {
		return _wrapperView;
	}

	public void parseXmlAttributes(AttributeSet attrs) {
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BaseDefaultFieldLayout);
		// Only attributes actually set in XML are listed, so the default passed to getInt is not
		// used.
		final int attrsCount = ta.getIndexCount();
		for (int i = 0; i < attrsCount; i++) {
			final int attr = ta.getIndex(i);
			if (attr == R.styleable.BaseDefaultFieldLayout_crgGravity) {
				setGravity(ta.getInt(attr, -1));
			}
			else if (attr == R.styleable.BaseDefaultFieldLayout_crgLabel) {
				setLabel(ta.getString(attr));
			}
		}
		
		// The TypedArray must be recycled once read.
		ta.recycle();
	}

	/**
	 * Overrides LinearLayout.setGravity, so gravity set from XML or code goes to the subclass's
	 * value views instead of this layout's children.
	 */
	abstract public void setGravity(int gravity);

	public void setLabel(CharSequence label) {
		_labelView.setText(label);
	}

}
