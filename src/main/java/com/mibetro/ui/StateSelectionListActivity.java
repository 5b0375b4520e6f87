/*
 * Shows US states, optionally followed by Canadian states, as a sectioned list and returns the
 * tapped entry to the caller. The data source reads the Canadian flag from the starting intent and
 * builds one SectionHolder per country. onFillUI turns each section into a header plus a
 * CountryStateListAdapter inside a GroupedListAdapter. A tap puts the chosen CountryState into the
 * result intent under "result" and finishes with OK.
 */
package com.mibetro.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.GroupedListAdapter;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.ui.helpers.address.CountryState;
import com.mibetro.devbrand.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StateSelectionListActivity extends ActivityWithDataSource<StateSelectionListActivity.DataSource> {

    /**
     * A boolean extra. When it is absent it defaults to false, and only US states are listed.
     */
    public static final String INTENT_SHOW_CANADIAN_STATES = "INTENT_SHOW_CANADIAN_STATES";
    public static final String INTENT_SELECTED_STATE = "result";

    private ListView _list;

    /**
     * Rebuilt from the data source records on each fill. Sections appear in list order, so the US
     * always comes first.
     */
    private GroupedListAdapter getGroupedAdapter() {
        GroupedListAdapter adapter = new GroupedListAdapter(this);
        for (final SectionHolder sectionHolder : getDataSource().getRecords()) {
            adapter.addSection(sectionHolder.getHeader(), new CountryStateListAdapter(this, sectionHolder.getRecords()));
        }
        return adapter;
    }

    @Override
    public void createUI() {
        setContentView(R.layout.base_offline_list);
        _list = (ListView)findViewById(R.id.base_list);
        // The empty view is shown whenever the adapter has no rows.
        _list.setEmptyView(findViewById(R.id.list_empty_view));
    }

    @Override
    public void restoreUiState(final BundleReader bundleReader) {
        super.restoreUiState(bundleReader);
        // Restores the list's view state that saveUiState stored under the key "list".
        _list.onRestoreInstanceState(bundleReader.getParcelable("list"));
    }

    @Override
    public void saveUiState(final BundleWriter bundleWriter) {
        super.saveUiState(bundleWriter);
        bundleWriter.putParcelable("list", _list.onSaveInstanceState());
    }

    @Override
    public DataSource createDataSource(final Intent intent) {
        return new DataSource(intent);
    }

    @Override
    public void onFillUI(final DataSource dataSource) {
        super.onFillUI(dataSource);
        _list.setAdapter(getGroupedAdapter());
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                final Intent intent = new Intent();
                // The caller reads the chosen CountryState back from the result intent under
                // INTENT_SELECTED_STATE.
                intent.putExtra(INTENT_SELECTED_STATE, (CountryState) adapterView.getItemAtPosition(i));
                finishWithOK(intent);
            }
        });
    }

    /**
     * Rebuilds the sections from CountryState's static arrays. Only the Canadian flag is kept
     * across parcelling; the list itself is not.
     */
    public static class DataSource extends NonParcelableListDataSource<SectionHolder> {

        private final boolean _showCanadianStates;

        public DataSource(final Intent intent) {
            _showCanadianStates = intent.getBooleanExtra(INTENT_SHOW_CANADIAN_STATES, false);
        }

        @Override
        public List<SectionHolder> loadDataList(final boolean fromPullRefresh, final DataSourceLoadingContext context) throws Exception {
            final List<SectionHolder> sectionHolderList = new ArrayList<SectionHolder>();
            sectionHolderList.add(new SectionHolder(CountryState.Country.UNITED_STATES.getDisplayableName(), Arrays.asList(CountryState.US_STATES)));
            if (_showCanadianStates) {
                sectionHolderList.add(new SectionHolder(CountryState.Country.CANADA.getDisplayableName(), Arrays.asList(CountryState.CANADIAN_STATES)));
            }
            return sectionHolderList;
        }

        @Override
        public void writeToParcel(final ParcelWriter out) {
            super.writeToParcel(out);
            // Written after the base class data. The private ParcelReader constructor reads it
            // back in that same position.
            out.writeBool(_showCanadianStates);
        }

        private DataSource(final ParcelReader reader) {
            super(reader);
            _showCanadianStates = reader.readBool();
        }
    }

    /**
     * Pairs a country header with its states. In this file the lists come from Arrays.asList over
     * CountryState's arrays, so they are fixed-size.
     */
    public static class SectionHolder {
        private final String _header;
        private final List<CountryState> _records;

        public String getHeader() {
            return _header;
        }

        public List<CountryState> getRecords() {
            return _records;
        }

        private SectionHolder(final String header, final List<CountryState> records) {
            _header = header;
            _records = records;
        }
    }
}
