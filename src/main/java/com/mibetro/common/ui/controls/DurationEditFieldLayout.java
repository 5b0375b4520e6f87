/*
 * Labelled row for a duration, entered as separate hours and minutes numeric fields. getValue
 * combines them into total minutes and setValue splits a total back into the two fields.
 * validateInput reports minutes of 60 or more. Instance state saves the combined total, so it
 * comes back in normalized form.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mibetro.common.Tools;
import com.mibetro.devbrand.R;

/**
 * DurationEditField with time input in hours and minutes 
 */
public class DurationEditFieldLayout extends BaseDefaultFieldLayout {

	private EditText _hoursView;
	private EditText _minutesView;

	public DurationEditFieldLayout(Context context) {
		super(context);
	}

	public DurationEditFieldLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		_hoursView.addTextChangedListener(watcher);
		_minutesView.addTextChangedListener(watcher);
	}

	@Override
	public void buildView(final Context context) {
		super.buildView(context);

		// The weights 40+25+5+25+5 make the label, hours, "h" label, minutes and "m" label add up
		// to 100.
		getLabelView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40));
		
		// Init hours field
		_hoursView = new EditText(context);
		_hoursView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));
		_hoursView.setSingleLine();
		_hoursView.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Allows at most 5 hour digits, so the total in minutes stays far below the int range
		// (99999*60 = 5999940).
		_hoursView.setFilters(new InputFilter[]{ new NewLineAwareLengthInputFilter(5) });
		// Selecting all the text on focus lets a new number replace the old one.
		_hoursView.setSelectAllOnFocus(true);
		
		getLabelValueWrapperView().addView(_hoursView);

		
		// Init hours label
		TextView hoursLabel = new TextView(context);
		hoursLabel.setText(context.getString(R.string.hours_abbr));
		hoursLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
		TextViewCompat.setTextAppearance(hoursLabel, R.style.TextAppearance_AppCompat_Medium_Primary);
		
		getLabelValueWrapperView().addView(hoursLabel);
		
		// Init minutes field
		_minutesView = new EditText(context);
		_minutesView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));
		_minutesView.setSingleLine();
		_minutesView.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Two digits allow up to 99, and validateInput reports values of 60 or more.
		_minutesView.setFilters(new InputFilter[]{ new NewLineAwareLengthInputFilter(2) });
		_minutesView.setSelectAllOnFocus(true);
		
		getLabelValueWrapperView().addView(_minutesView);

		// Init minutes label
		TextView minutesLabel = new TextView(context);
		minutesLabel.setText(context.getString(R.string.minutes_abbr));
		minutesLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
		TextViewCompat.setTextAppearance(minutesLabel, R.style.TextAppearance_AppCompat_Medium_Primary);
		
		getLabelValueWrapperView().addView(minutesLabel);

	}
	
	/**
	 * An empty or unparsable part counts as 0. For example, hours "1" and minutes "30" give 90,
	 * and hours "" with minutes "5" gives 5.
	 */
	public int getValue() {		
		
		String hoursStr = _hoursView.getStringValue();
		String minutesStr = _minutesView.getStringValue();
		
		int hours = 0;
		int minutes = 0;
		
		try {			
			if (!Tools.isEmpty(hoursStr)) {
				hours = Integer.parseInt(hoursStr);				
			}
		} catch (NumberFormatException e) {
			// no hours
		}
		
		try {
			if (!Tools.isEmpty(minutesStr)) {
				minutes = Integer.parseInt(minutesStr);				
			}
		} catch (NumberFormatException e) {
			// no minutes
		}
		
		return hours * 60 + minutes;
	}
	
	public void setValue(final int value) {
		// Integer division and remainder split the total, for example 135 becomes "2" and "15".
		_hoursView.setText(String.valueOf(value / 60));
		_minutesView.setText(String.valueOf(value % 60));
	}
	
	/**
	 * @return null if OK, otherwise error message
	 */
	public String validateInput() {
		String minutesStr = _minutesView.getStringValue();

		// An empty minutes field passes. For example "75" returns the message and "59" returns
		// null.
		if(!Tools.isEmpty(minutesStr) && (Integer.parseInt(minutesStr) >= 60)) {
			return "Amount of minutes should be less than 60"; //TODO: Localization
		}

		return null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// As in the edit field, super is not called, so only the two inputs change state.
		setEnabled(_hoursView, enabled);
		setEnabled(_minutesView, enabled);
	}

	/**
	 * Unlike DefaultEditFieldLayout, this does not change focusableInTouchMode.
	 */
	private void setEnabled(View view, boolean enabled) {		

	    view.setEnabled(enabled);
	    view.setClickable(enabled);
	    view.setFocusable(enabled);
	}
	
	@Override
	public void setGravity(final int gravity) {
		_hoursView.setGravity(gravity);
		_minutesView.setGravity(gravity);
	}

    /**
     * Implements support of view state save/restore
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        setValue(ss._value);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // The combined total is saved, so hours "1" with minutes "75" (135) comes back as "2" and
        // "15".
        ss._value = getValue();

        return ss;
    }

    public static class SavedState extends View.BaseSavedState {
    	/**
    	 * Total duration in minutes.
    	 */
    	int _value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must match the order of writeInt in writeToParcel.
            this._value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(_value);
        }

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
