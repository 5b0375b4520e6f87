/*
 * Holds a date filter made of a fixed filter type and a replaceable interval holder, turns them
 * into a FilterByDate for queries, and round-trips both through a bundle. The nested Editor sends
 * the current type and holder to DateFilterActivity, then stores the holder that comes back. The
 * editor and the bundle code must use the same keys as this class.
 */
package com.mibetro.common.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.filters.FilterByDate;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.utils.tools.DateTools;

public class UIFilterByDate extends SimpleUIFilterWithEditor<UIFilterByDate.Editor> {

    private DateFilterType _dateFilterType = null;
    /**
     * Starts as the ALL interval, which isEmpty reports as empty; clear restores this state.
     */
    private DateDataHolder _dateHolder = new DateDataHolder( DateIntervalType.ALL );

    public UIFilterByDate( DateFilterType dateFilterType ) {
        super( dateFilterType.getLabel(), new UIFilterByDate.Editor(), null );
        _dateFilterType = dateFilterType;
    }

    public void clear() {
        _dateHolder = new DateDataHolder( DateIntervalType.ALL );
    }

    public MessageFilter createMessageFilter() {
        // Passes the holder object itself, so replacing the field later through setFilterData or
        // clear does not change a filter already built.
        return new FilterByDate( _dateFilterType, _dateHolder );
    }

    public DateFilterType getDateFilterType() {
        return _dateFilterType;
    }

    public DateDataHolder getDateHolder() {
        return _dateHolder;
    }

    public String getValue() {
        final String displayableName = _dateHolder.getDateIntervalType().getDisplayableName();

        // Only interval types whose hasDate is true get a space and the formatted date appended;
        // all others show the display name alone.
        if ( _dateHolder.getDateIntervalType().hasDate() ) {
            return displayableName + " " + DateTools.formatDate( _dateHolder.getDate() );
        }
        return displayableName;
    }

    public boolean isEmpty() {
        return _dateHolder.getDateIntervalType() == DateIntervalType.ALL;
    }

    @Override
    public void readStateFromBundle(BundleReader bundle) {
        super.readStateFromBundle(bundle);
        _dateHolder = (DateDataHolder) bundle.getMibetroParcelable("dateHolder");
        // The filter type is restored too, overriding the value given to the constructor, so these
        // keys must match writeStateToBundle.
        _dateFilterType = (DateFilterType) bundle.getSerializable("dateFilterType");
    }


    public void setFilterData( DateDataHolder dateDataHolder ) {
        _dateHolder = dateDataHolder;
    }

    @Override
    public void writeStateToBundle(BundleWriter bundle) {
        super.writeStateToBundle(bundle);
        bundle.putMibetroParcelable("dateHolder", _dateHolder);
        bundle.putSerializable("dateFilterType", _dateFilterType);
    }

    public static class Editor extends SimpleFilterEditor<UIFilterByDate> {

        public Intent createEditIntent(UIFilterByDate filter, Context context) {
            Intent i = new Intent(context, DateFilterActivity.class);
            i.putExtra("dateFilterType", filter.getDateFilterType());
            IntentHelper.putExtra(i, "dateHolder", filter.getDateHolder());
            return i;
        }

        public void handleEditResult(UIFilterByDate filter, Intent intent) {
            filter.setFilterData((DateDataHolder) IntentHelper.getParcelableExtra(intent, "dateHolder"));
        }
    }
}
