/*
 * Read-only labelled row that shows a text value and a chevron image at the end of the padded
 * wrapper. The chevron appears when a click listener is attached or when crgArrow is set in XML.
 * Preset weight methods change how the row splits between label and value, and a header mode shows
 * a large label only.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mibetro.common.Tools;
import com.mibetro.devbrand.R;

public class DefaultFieldLayout extends BaseDefaultFieldLayout {

	private static final String ARROW = ">";
	private TextView _valueView;
	private ImageView _arrowView;

	public DefaultFieldLayout(final Context context) {
		super(context);
	}

	public DefaultFieldLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void buildView(Context context) {
		super.buildView(context);
		
		// Init value
		_valueView = new TextView(context);
		// Given the same text appearance as the label, so both columns look alike.
		TextViewCompat.setTextAppearance(_valueView, R.style.TextAppearance_AppCompat_Medium_Primary);
		_valueView.setGravity(Gravity.CENTER_VERTICAL);

		// Added without layout params, and given weights by setLabelAndValueWeights at the end of
		// buildView.
		getLabelValueWrapperView().addView(_valueView);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        arrowParams.gravity = Gravity.CENTER_VERTICAL;
		_arrowView = new ImageView(context);
		_arrowView.setLayoutParams(arrowParams);
		// Tools.dp2px converts the padding from dp, so it scales with screen density.
		_arrowView.setPadding(Tools.dp2px(getContext(), 5), Tools.dp2px(getContext(), 2), 0, 0);
		_arrowView.setImageResource(R.drawable.single_chevron);

		getWrapperView().addView(_arrowView);
		// INVISIBLE keeps the chevron's space, so value columns line up whether or not the arrow
		// shows.
		setArrow(false);

		setLabelAndValueWeights();
	}

	public TextView getValueView() {
		return _valueView;
	}
	
	public void setValue(final String value) {
		_valueView.setText(value);
	}

	public void setOnClickListenerAndArrow(final View.OnClickListener onClickListener) {
		setOnClickListener(onClickListener);
		// Passing null removes the listener and hides the arrow.
		setArrow(onClickListener != null);
	}

	@Override
	public void parseXmlAttributes(AttributeSet attrs) {
		super.parseXmlAttributes(attrs);

		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BaseDefaultFieldLayout);
		int attrsCount = ta.getIndexCount();
		for (int i = 0; i < attrsCount; i++) {
			int attr = ta.getIndex(i);
			// crgArrow belongs to the base styleable but only this class reads it.
			if (attr == R.styleable.BaseDefaultFieldLayout_crgArrow) {
				setArrow(ta.getBoolean(attr, false));
			}
		}
		ta.recycle();

		ta = getContext().obtainStyledAttributes(attrs, R.styleable.DefaultFieldLayout);
		attrsCount = ta.getIndexCount();
		for (int i = 0; i < attrsCount; i++) {
			int attr = ta.getIndex(i);
			if (attr == R.styleable.DefaultFieldLayout_crgLabelOnly) {
				// Label-only gives the label weight 100 and the value width 0 with weight 0, so
				// the value takes no space.
				setLabelOnlyWeights();
			} else if (attr == R.styleable.DefaultFieldLayout_crgHeader) {
				setLabelOnlyWeights();
				TextViewCompat.setTextAppearance(getLabelView(), R.style.TextAppearance_AppCompat_Large);
				// Top padding of 20 is in raw pixels, not dp, and this call replaces the padding
				// on the whole layout.
				setPadding(0, 20, 0, 0);
			}
		}
		ta.recycle();
	}

	@Override
	public void setGravity(final int gravity) {
		_valueView.setGravity(gravity);
	}

	public void setArrow(boolean arrow) {
		_arrowView.setVisibility(arrow ? VISIBLE : INVISIBLE);
	}
	
	private void setWeights(float labelWeight, float valueWeight) {
        getLabelView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, labelWeight));
        // Both columns match the row height, and width 0 lets the weights decide the split, for
        // example 30 and 60 gives the label a third of the row.
        _valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, valueWeight));
    }
    
    public void setLabelAndValueWeights() {
        setWeights(50, 50);
    }
    
    public void setLabelAndBigValueWeights() {
        setWeights(30, 60);
    }
    
    public void setLabelOnlyWeights() {
        setWeights(100, 0);
    }
    
    public void setLabelAndSmallValueWeights() {
        getLabelView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100));
        // The value takes its natural width and the label takes all the rest.
        _valueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
    }
}
