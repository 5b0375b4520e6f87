/*
 * Filter on a count, held in a CountDataHolder and edited in CountFilterActivity through the
 * nested Editor. The Editor puts the holder in the intent and, on result, replaces the filter's
 * holder with the returned one. The filter shows the holder as "Any" when empty, or as text such
 * as "Greater than 3", and turns it into a FilterByCount. The holder is saved to the bundle
 * together with the request code.
 */
package com.mibetro.common.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.filters.FilterByCount;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;

public class UIFilterByCount extends SimpleUIFilterWithEditor<UIFilterEditor<UIFilterByCount>> {

    private CountDataHolder _countHolder;

    public UIFilterByCount(String label) {
        // No XML attribute name is passed.
        super(label, new Editor(), null);
        _countHolder = CountDataHolder.createEmpty();
    }

    /*** SimpleUIFilterWithEditor ***/

    @Override
    public void clear() {
        _countHolder = CountDataHolder.createEmpty();
    }

    @Override
    public MessageFilter createMessageFilter() {
        return new FilterByCount(_countHolder);
    }

    public CountDataHolder getCountHolder() {
        return _countHolder;
    }

    @Override
    public String getValue() {
        // For a holder with GREATER and count 3 this gives "Greater than 3".
        return _countHolder.isEmpty() ? "Any" :
                (_countHolder.getCountIntervalType().getDisplayableName() +
                        " than " + _countHolder.getCount());
    }

    @Override
    public boolean isEmpty() {
        return _countHolder.isEmpty();
    }

    @Override
    public void readStateFromBundle(BundleReader reader) {
        super.readStateFromBundle(reader);
        // Reads the key that writeStateToBundle writes.
        _countHolder = (CountDataHolder) reader.getMibetroParcelable("dateHolder");
    }

    public void setFilterData(CountDataHolder countHolder) {
        _countHolder = countHolder;
    }

    @Override
    public void writeStateToBundle(BundleWriter writer) {
        super.writeStateToBundle(writer);
        writer.putMibetroParcelable("dateHolder", _countHolder);
    }

    public static class Editor extends SimpleFilterEditor<UIFilterByCount> {

        /*** SimpleFilterEditor ***/

        @Override
        public Intent createEditIntent(UIFilterByCount filterDate, Context context) {
            Intent intent = new Intent(context, CountFilterActivity.class);
            // Sends the holder under the key that CountFilterActivity reads in init.
            IntentHelper.putExtra(intent, CountFilterActivity.INTENT_COUNT_HOLDER, filterDate.getCountHolder());
            return intent;
        }

        @Override
        public void handleEditResult(UIFilterByCount units, Intent data) {
            // The returned holder replaces the current one rather than being merged into it.
            CountDataHolder countHolder =
                    (CountDataHolder) IntentHelper.getParcelableExtra(data, CountFilterActivity.INTENT_COUNT_HOLDER);
            units.setFilterData(countHolder);
        }
    }
}
