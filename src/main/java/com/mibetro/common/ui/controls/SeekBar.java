/*
 * A labelled seek bar that shows its minimum, maximum and current value around a platform SeekBar
 * inflated from a layout. The platform bar only runs from 0 to its max, so every value here is
 * stored as progress plus _minValue, and the labels are rebuilt from the bar's progress and max.
 * Value and minimum survive state save and restore through the nested SavedState parcel.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.devbrand.R;

public class SeekBar extends LinearLayout {

    private android.widget.SeekBar _seekbar;
    private TextView _min;
    private TextView _max;
    private TextView _current;
    /**
     * Held apart from the bar's progress; updated by the change listener, setValue and setRange.
     */
    private int _currentValue;

    public SeekBar(Context context) {
        super(context);
        buildView(context);
    }


    private void buildView(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.seek_bar, this);
        _seekbar = (android.widget.SeekBar) findViewById(R.id.seek_bar);
        _min = (TextView) findViewById(R.id.seek_bar_min);
        _max = (TextView) findViewById(R.id.seek_bar_max);
        _current = (TextView) findViewById(R.id.seek_bar_current);

        ViewIDHelper.resetViewIds(this);

        _seekbar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Maps bar progress back into the user-facing range, e.g. min 10 and progress 5
                // gives 15.
                _currentValue = _minValue + progress;
                updateView();
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                // Do Nothing
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                // Do Nothing
            }
        });
        updateView();

    }

    private int _minValue;

    private void setMin(int min) {
        this._minValue = min;
    }

    private void updateView() {
        _min.setText(String.valueOf(this._minValue));
        // Shifting the bar's max by the minimum gives back the max passed to setRange.
        _max.setText(String.valueOf(_seekbar.getMax() + _minValue));
        _current.setText(String.valueOf(_seekbar.getProgress() + _minValue));
    }

    public int getValue() {
        return this._currentValue;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Assumes the state came from onSaveInstanceState here; any other Parcelable fails the
        // cast.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // The minimum is restored before the value so setValue computes progress against the
        // restored minimum.
        setMin(ss._minVal);
        setValue(ss._value);
        updateView();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss._value = _currentValue;
        ss._minVal = _minValue;

        return ss;
    }

    public static class SavedState extends BaseSavedState {
        int _value;
        int _minVal;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in, int flags) {
            this(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The order of writes must match the reads in the Parcel constructor: value first,
            // then minimum.
            out.writeInt(_value);
            out.writeInt(_minVal);
        }

        private SavedState(Parcel in) {
            super(in);
            _value = in.readInt();
            _minVal = in.readInt();
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, 0);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public void setRange(int min, int max) {
        this._minValue = min;
        // The bar covers max - min steps; e.g. setRange(10, 50) gives a bar max of 40, and a
        // current value of 0 is clamped to 10, giving progress 0.
        this._seekbar.setMax(max - min);
        if (_currentValue < min) {
            _currentValue = min;
        }
        if (_currentValue > max) {
            _currentValue = max;
        }
        this._seekbar.setProgress(_currentValue - min);
        updateView();
    }

    public void setValue(int value) {
        // Not clamped here, and updateView is not called; labels refresh only when the platform
        // bar reports a progress change to the listener.
        this._currentValue = value;
        this._seekbar.setProgress(value - _minValue);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the min attribute is read, before buildView, so the first updateView already shows
        // it; the current value still starts at 0.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekBar);

        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.SeekBar_min) {
                _minValue = a.getInt(attr, 0);
            }
        }
        a.recycle();

        buildView(context);
    }
}
