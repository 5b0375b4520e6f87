/*
 * Adapts a list of CountryState items for a ListView, drawing each one as a label-only
 * DefaultFieldLayout row with an arrow. getView reuses the recycled row when one is passed in and
 * builds a new one otherwise, then resets its weights, label and arrow for the item at that
 * position.
 */
package com.mibetro.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.helpers.address.CountryState;
import com.mibetro.devbrand.R;

import java.util.List;

public class CountryStateListAdapter extends ArrayAdapter<CountryState> {

    final private BaseActivity _context;

    public CountryStateListAdapter(final BaseActivity context, final List<CountryState> states) {
        super(context, R.layout.base_offline_list, states);
        _context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = new DefaultFieldLayout(_context);
        }
        // The cast relies on recycled views being rows this method created, and this method only
        // ever creates DefaultFieldLayout instances.
        final DefaultFieldLayout dfl = (DefaultFieldLayout)convertView;
        final CountryState item = getItem(position);
        dfl.setLabelOnlyWeights();
        dfl.setLabel(item.getDisplayableName());
        dfl.setArrow(true);
        return convertView;
    }


}
