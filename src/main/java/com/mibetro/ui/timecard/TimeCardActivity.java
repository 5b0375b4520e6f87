/*
 * Shows the user's time card for one period as a list of days with the time recorded on each, plus
 * the period dates, total and status. The inner DataSource sends a TimeCardItemListMessage built
 * from a base date and a load action, then copies the period start, end, total and status from the
 * response. TransformDataSource wraps it and adds a placeholder row for each day with no item.
 * Menu actions step to the previous or next period and reload, or open the add-record screen.
 */
package com.mibetro.ui.timecard;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.TransformListDataSource;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;
import com.mibetro.timecard.TimeCardItem;
import com.mibetro.timecard.TimeCardStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TimeCardActivity extends BaseListActivity<TimeCardItem, TimeCardActivity.TransformDataSource> {

    /**
     * Header views from R.layout.timecard, found in createUI and filled in onFillUI; they stay
     * null until createUI runs.
     */
    private TextView _period;
    private DefaultFieldLayout _total;
    private DefaultFieldLayout _status;

   public TimeCardActivity() {
        // Uses its own layout, which must contain the period, total and status views looked up in
        // createUI.
        super(R.layout.timecard);
    }

    @Override
    public void createUI() {
        super.createUI();

        setTitle("My Time Card");
        _period = (TextView) findViewById(R.id.timecard_period);
        _total = (DefaultFieldLayout) findViewById(R.id.time_card_total);
        _status = (DefaultFieldLayout) findViewById(R.id.time_card_status);

    }

    @Override
    public void onClick(TimeCardItem item) {
        //do nothing
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addRefreshMenuItem();
        menuBuilder.addActionBar(R.string.menu_add_time_record, R.drawable.ic_menu_add, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(final BaseActivity activity) {
                new TimeCardRecordModel().showActivity(activity);
            }
        });
        menuBuilder.add(R.string.menu_prev_time_card, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                // navigateTo only changes the request parameters; the reload that follows is what
                // fetches the other period.
                getDataSource().navigateTo(TimeCardLoadAction.Prev);
                loadDataAndUpdateUI();
            }
        });
        menuBuilder.add(R.string.menu_next_time_card, new ActivityAction() {
            @Override
            public void onAction(MibetroActivity activity) {
            getDataSource().navigateTo(TimeCardLoadAction.Next);
                loadDataAndUpdateUI();
        }
        });
        menuBuilder.addMyWorkMenuItem();
    }

    @Override
    public void onFillUI() {
        TransformDataSource dataSource = getDataSource();
        _period.setVisibility(View.VISIBLE);
        // Period text, total and status come from the last response handled by the inner data
        // source.
        _period.setText(DateTools.formatTimeInterval(dataSource.getStartDate(), dataSource.getEndDate()));
        _total.setVisibility(View.VISIBLE);
        _total.setLabel(getString(R.string.time_card_total));
        _total.setValue(dataSource.getPeriod());
        _status.setVisibility(View.VISIBLE);
        _status.setLabel(getString(R.string.time_card_status));
        _status.setValue(dataSource.getStatus().getDisplayableName());
        super.onFillUI();
    }

    @Override
    public TransformDataSource createDataSource(Intent intent) {
        // The first load asks for the current period from today; later loads move from there
        // through navigateTo.
        DataSource dataSource = new DataSource(DateTools.getToday(), TimeCardLoadAction.Current);
        return new TransformDataSource(dataSource);
    }

    @Override
    public void fillItemView(View view, TimeCardItem item) {
        DefaultFieldLayout layout = (DefaultFieldLayout)view;
        layout.setLabel(DateTools.formatDate(item.getDate(), true));
        layout.setArrow(false);
        layout.getValueView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layout.setLabelAndValueWeights();
        layout.setValue(item.getPeriod());
    }

    /**
     * One request for a time card period: sends the base date and load action, and reads the
     * period bounds, status and total from attributes of the response.
     */
    public static class TimeCardItemListMessage extends SimpleOnlineListMessage<TimeCardItem> {

        private final long _baseDate;
        private final TimeCardLoadAction _action;
        private long _startDate;
        private long _endDate;
        private TimeCardStatus _status;
        private String _period;

        public TimeCardItemListMessage(long baseDate, TimeCardLoadAction action) {
            super("tp", TimeCardItem.class, "t");
            _baseDate = baseDate;
            _action = action;
        }

        @Override
        public void fillRequest(XmlRequest xmlRequest) {
            super.fillRequest(xmlRequest);
            // The base date is sent as local time, and the action as its numeric server code (0, 1
            // or -1).
            xmlRequest.attributeLocalTime("dc", _baseDate);
            xmlRequest.attribute("a", _action.getServerCode());
        }

        public long getEndDate() {
            return _endDate;
        }

        public String getPeriod() {
            return _period;
        }

        public long getStartDate() {
            return _startDate;
        }

        public TimeCardStatus getStatus() {
            return _status;
        }

        @Override
        public void handleCustomResponseAttributes(XmlResponseElement node) {
            super.handleCustomResponseAttributes(node);
            // These fields are filled only once a response has been handled; before that they keep
            // their defaults of 0 and null.
            _startDate = node.getDateAttribute("d1");
            _endDate = node.getDateAttribute("d2");
            _status = TimeCardStatus.fromString(node.getAttributeValue("s"));
            _period = node.getAttributeValue("v");
        }

    }

    /**
     * Holds the request parameters and the period data from the last response, so the activity can
     * read them after a load and they survive parcelling.
     */
    public static class DataSource extends BaseOnlineListDataSource<TimeCardItem, TimeCardItemListMessage> {

        private long _baseDate;
        private TimeCardLoadAction _loadAction;
        private long _startDate;
        private long _endDate;
        private TimeCardStatus _status;
        private String _period;

        public DataSource(long baseDate, TimeCardLoadAction action) {
            _baseDate = baseDate;
            _loadAction = action;
        }

        private DataSource(ParcelReader parcelReader) {
            super(parcelReader);
            // Fields are read in exactly the order writeToParcel writes them after the base data;
            // changing one order without the other misreads every later field.
            _baseDate = parcelReader.readLong();
            _loadAction = (TimeCardLoadAction) parcelReader.readSerializable();
            _startDate = parcelReader.readLong();
            _endDate = parcelReader.readLong();
            _status = (TimeCardStatus) parcelReader.readSerializable();
            _period = parcelReader.readString();
        }

        public long getEndDate() {
            return _endDate;
        }

        public String getPeriod() {
            return _period;
        }

        public long getStartDate() {
            return _startDate;
        }

        public TimeCardStatus getStatus() {
            return _status;
        }

        public void navigateTo(TimeCardLoadAction action) {
            // Anchors the next request on the start of the period now shown, so Prev and Next are
            // relative to that period rather than to today.
            _baseDate = _startDate;
            _loadAction = action;
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            super.writeToParcel(parcelWriter);
            parcelWriter.writeLong(_baseDate);
            parcelWriter.writeSerializable(_loadAction);
            parcelWriter.writeLong(_startDate);
            parcelWriter.writeLong(_endDate);
            parcelWriter.writeSerializable(_status);
            parcelWriter.writeString(_period);
        }

        @Override
        public TimeCardItemListMessage createMessage() {
            return new TimeCardItemListMessage(_baseDate, _loadAction);
        }

        @Override
        public void onHandleResponse(TimeCardItemListMessage message) {
            // Copies the period data out of the message so that it is kept on the source, which is
            // parcelled, rather than on the one-off message.
            super.onHandleResponse(message);
            _startDate = message.getStartDate();
            _endDate = message.getEndDate();
            _period = message.getPeriod();
            _status = message.getStatus();
        }

    }

    /**
     * Wraps the inner source, passes its period data and navigation through, and reshapes the
     * loaded items into one row per day.
     */
    public static class TransformDataSource extends TransformListDataSource<TimeCardItem, TimeCardItem, DataSource> {

        public TransformDataSource(DataSource innerDataSource) {
            super(innerDataSource);
        }

        private TransformDataSource(ParcelReader parcelReader) {
            super(parcelReader);
        }

        public long getEndDate() {
            return getInnerDataSource().getEndDate();
        }

        public String getPeriod() {
            return getInnerDataSource().getPeriod();
        }

        public long getStartDate() {
            return getInnerDataSource().getStartDate();
        }

        public TimeCardStatus getStatus() {
            return getInnerDataSource().getStatus();
        }

        public void navigateTo(TimeCardLoadAction action) {
            getInnerDataSource().navigateTo(action);
        }

        @Override
        public List<TimeCardItem> transform(List<TimeCardItem> list) {
            ArrayList<TimeCardItem> result = new ArrayList<TimeCardItem>();
            HashMap<Long, TimeCardItem> actualItems = new HashMap<Long, TimeCardItem>();
            // Items are keyed by their exact date value; a later item with the same date replaces
            // an earlier one.
            for (TimeCardItem item : list) {
                actualItems.put(item.getDate(), item);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getStartDate());
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(getEndDate());
            // Walks one calendar day at a time from start to end inclusive, and gives an empty
            // result if start is after end. For example, start Monday and end Wednesday with an
            // item only for Tuesday give three rows, with Monday and Wednesday as "-/-"
            // placeholders.
            while (calendar.compareTo(endCal) <= 0) {
                // A match needs the calendar's millisecond value to equal the item's date exactly,
                // so an item stamped at a different time of day than the start gets a placeholder
                // instead.
                TimeCardItem item = actualItems.get(calendar.getTimeInMillis());
                if (item == null) {
                    item = new TimeCardItem();
                    item.setDate(calendar.getTimeInMillis());
                    item.setPeriod("-/-");
                }
                result.add(item);
                // Adding by DATE rather than a fixed 24 hours keeps the same wall-clock time
                // across daylight saving changes.
                calendar.add(Calendar.DATE, 1);
            }
            return result;
        }
    }

    /**
     * Which period to load relative to the base date; the server code is the value the request
     * sends.
     */
    public static enum TimeCardLoadAction {
        Current(0), Next(1), Prev(-1);

        private final int _serverCode;

        private TimeCardLoadAction(int serverCode) {
            _serverCode = serverCode;
        }

        public int getServerCode() {
            return _serverCode;
        }
    }
}
