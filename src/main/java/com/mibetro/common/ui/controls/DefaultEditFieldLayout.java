/*
 * Labelled row with a single-line editable text value. It adds the EditText to the base
 * label/value row and reads gravity, label, enabled, maxLength and inputType from XML. It saves
 * the trimmed text across view state save and restore through its own SavedState parcel.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mibetro.common.Tools;
import com.mibetro.devbrand.R;

public class DefaultEditFieldLayout extends BaseDefaultFieldLayout {

	private EditText _valueView;

	public DefaultEditFieldLayout(Context context) {
		super(context);
	}

	public DefaultEditFieldLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void buildView(Context context) {
		super.buildView(context);

		// Init Value
		_valueView = new EditText(context);
		// Weight 45 matches the label's weight of 45, so label and value split the row equally.
		_valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 45));
		_valueView.setSingleLine();
		
		getLabelValueWrapperView().addView(_valueView);
	}

	public String getValue() {
		// Text is trimmed unless the input type is a password variation.
		return _valueView.getStringValue();
	}

	public EditText getValueView() {
		return _valueView;
	}

	public void setValue(final String value) {
		// A value that Tools.isEmpty reports as empty is shown as an empty string.
		_valueView.setText(Tools.isEmpty(value)?"":value);
	}
	
	@Override
	public void parseXmlAttributes(AttributeSet attrs) {
		// The base call already applies gravity and label, and this loop applies them again before
		// handling crgEnabled.
		super.parseXmlAttributes(attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BaseDefaultFieldLayout);
        
        
        int attrsCount = ta.getIndexCount();
        
        for (int i = 0; i < attrsCount; i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.BaseDefaultFieldLayout_crgGravity) {
                setGravity(ta.getInt(attr, -1));
            } else if (attr == R.styleable.BaseDefaultFieldLayout_crgLabel) {
                setLabel(ta.getString(attr));
            } else if (attr == R.styleable.BaseDefaultFieldLayout_crgEnabled) {
                setEnabled(ta.getBoolean(attr, false));
            }
        }
        ta.recycle();
        
        ta = getContext().obtainStyledAttributes(attrs, R.styleable.DefaultEditFieldLayout);
        attrsCount = ta.getIndexCount();
        
        for (int i = 0; i < attrsCount; i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.DefaultEditFieldLayout_android_maxLength) {
                // Replaces all filters on the value view with a single newline-aware length limit.
                getValueView().setFilters(new InputFilter[]{new NewLineAwareLengthInputFilter(ta.getInteger(attr, 1024))});
            } else if (attr == R.styleable.DefaultEditFieldLayout_android_inputType) {
                // Sets the EditText's input type straight from the XML integer.
                getValueView().setInputType(ta.getInt(attr, InputType.TYPE_NULL));
            }
        }
        ta.recycle();

	}
	
	@Override
	public void setEnabled(boolean enabled) {
	    // super is not called, so only the value view changes state while this layout keeps its
	    // own enabled flag.
	    _valueView.setEnabled(enabled);
	    _valueView.setClickable(enabled);
	    _valueView.setFocusable(enabled);
	    // Also clearing touch-mode focus stops a disabled field from taking focus when tapped.
	    _valueView.setFocusableInTouchMode(enabled);
	}

    @Override
    public void setGravity(final int gravity) {
        getValueView().setGravity(gravity);
    }

	public void setWeights(float labelWeight, float valueWeight) {
		// Uses WRAP_CONTENT height, unlike the MATCH_PARENT height that the base gives the label.
		getLabelView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, labelWeight));
		_valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, valueWeight));
	}
	

    /**
     * Implements support of view state save/restore
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast holds only for state produced by onSaveInstanceState below.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        // The value is restored after the super state, so it is applied on top of the restored
        // view state.
        setValue(ss._stringValue);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss._stringValue = _valueView.getStringValue();

        return ss;
    }

    public static class SavedState extends View.BaseSavedState {
        /**
         * Holds the saved text, which is trimmed unless the field is a password field.
         */
        String _stringValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read fields in the same order that writeToParcel writes them.
            this._stringValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(_stringValue);
        }

        /**
         * Android needs this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        	
            @Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
