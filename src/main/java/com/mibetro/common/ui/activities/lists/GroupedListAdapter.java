/*
 * Combines several section adapters into one list, with each section optionally preceded by a
 * header row taken from an ArrayAdapter of header strings. getInternalPosition walks the sections
 * to map a flat position to a section and row, with rowIndex -1 marking the header. getItem,
 * getItemViewType, getView and isEnabled all rely on that mapping. View types are renumbered so
 * headers use 0 and each section's types follow those of the sections before it. Changes reported
 * by any section adapter are forwarded to this adapter's own observers.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.mibetro.common.Tools;
import com.mibetro.devbrand.R;

import java.util.ArrayList;
import java.util.List;

public class GroupedListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;
    private final String TAG = getClass().getSimpleName();
    /**
     * Indexed in step with _sectionAdapters; a header for which Tools.isEmpty is true takes no
     * row.
     */
    private final ArrayAdapter<String> _headers;
    private final List<Adapter> _sectionAdapters = new ArrayList<Adapter>();

    public GroupedListAdapter(Context context) {
        _headers = new ArrayAdapter<String>(context, R.layout.grouped_list_header);
    }

    /**
     * With section A (header "X", 2 items) and section B (empty header, 3 items): 0 is A's header,
     * 1 and 2 are A's rows 0 and 1, and 3 is B's row 0. Position 6 runs past every section and
     * throws, and the message shows the leftover count (0), not the requested position.
     */
    private InternalPosition getInternalPosition(int reqPosition) {
        int pos = reqPosition;
        for (int sectionIndex = 0; sectionIndex < _sectionAdapters.size(); sectionIndex++) {
            final String headerText = _headers.getItem(sectionIndex);
            if (!Tools.isEmpty(headerText)) {
                if (pos == 0) {
                    return new InternalPosition(sectionIndex, InternalPosition.HEADER_INDEX);
                }
                pos--;
            }

            final Adapter adapter = _sectionAdapters.get(sectionIndex);
            final int count = adapter.getCount();
            if (pos < count) {
                return new InternalPosition(sectionIndex, pos);
            }
            pos -= count;
        }
        throw new IllegalStateException("Unknown position " + pos);
    }

    public void addSection(String header, Adapter adapter) {
        // Header and adapter are appended together, so both lists keep the same section index.
        _headers.add(header);
        _sectionAdapters.add(adapter);
        // Each section's changes are forwarded, so the combined list refreshes when any section
        // changes.
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                notifyDataSetChanged();
            }

            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public int getCount() {
        int total = 0;
        for (Adapter adapter : _sectionAdapters) {
            total += adapter.getCount();
        }

        // Adds one row for each header that is not empty, matching the rows that
        // getInternalPosition skips.
        for (int headerIndex = 0; headerIndex < _headers.getCount(); headerIndex++) {
            final String header = _headers.getItem(headerIndex);
            if (!Tools.isEmpty(header)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Hold internal structure.
     * In case rowIndex is -1 this position represents section header
     */
    public static class InternalPosition {
        public static final int HEADER_INDEX = -1;
        public final int sectionIndex;
        public final int rowIndex;

        public InternalPosition(int sectionIndex, int rowIndex) {
            this.sectionIndex = sectionIndex;
            this.rowIndex = rowIndex;
        }

        public String toString() {
            return "InternalPosition{" +
                    "sectionIndex=" + sectionIndex +
                    ", rowIndex=" + rowIndex +
                    '}';
        }
    }

    public Object getItem(int requiredPosition) {
        final InternalPosition internalPosition = getInternalPosition(requiredPosition);
        if (InternalPosition.HEADER_INDEX == internalPosition.rowIndex) {
            return _headers.getItem(internalPosition.sectionIndex);
        } else {
            return _sectionAdapters.get(internalPosition.sectionIndex).getItem(internalPosition.rowIndex);
        }
    }

    public long getItemId(int requiredPosition) {
        return requiredPosition;
    }

    /**
     * If section 0 has 2 view types, a section 1 row of type 1 maps to 1 + 2 + 1 = 4; section
     * headers always use type 0.
     */
    public int getItemViewType(int requiredPosition) {
        final InternalPosition pos = getInternalPosition(requiredPosition);
        if (InternalPosition.HEADER_INDEX == pos.rowIndex) {
            return TYPE_SECTION_HEADER;
        }

        final int reqType = _sectionAdapters.get(pos.sectionIndex).getItemViewType(pos.rowIndex);
        if (reqType < 0) {
            // Negative types such as IGNORE_ITEM_VIEW_TYPE are passed through unchanged, so those
            // rows stay out of recycling.
            return reqType;
        }

        int typeOffset = TYPE_SECTION_HEADER + 1;
        // add view type counts of all sections before this one
        for (int sectionIndex = 0; sectionIndex < pos.sectionIndex; sectionIndex++) {
            typeOffset += _sectionAdapters.get(sectionIndex).getViewTypeCount();
        }

        return typeOffset + reqType;
    }

    public View getView(int requiredPosition, View convertedView, ViewGroup viewGroup) {
        final InternalPosition pos = getInternalPosition(requiredPosition);
        if (InternalPosition.HEADER_INDEX == pos.rowIndex) {
            // The header view comes from the ArrayAdapter at the section's index; convertedView
            // can only be a recycled type 0 header view.
            return _headers.getView(pos.sectionIndex, convertedView, viewGroup);
        } else {
            return _sectionAdapters.get(pos.sectionIndex).getView(pos.rowIndex, convertedView, viewGroup);
        }
    }

    public int getViewTypeCount() {
        // One type for headers, plus every section's own type count, matching the offsets used in
        // getItemViewType.
        int total = TYPE_SECTION_HEADER + 1; // one type section header
        for (Adapter adapter : _sectionAdapters) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    public boolean isEnabled(int position) {
        final InternalPosition internalPos = getInternalPosition(position);
        // Header rows cannot be selected or clicked; every section row is enabled.
        return InternalPosition.HEADER_INDEX != internalPos.rowIndex;
    }

    public boolean areAllItemsEnabled() {
        return false; // because of section headers in list
    }
}
