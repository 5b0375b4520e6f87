/*
 * Lets the user pick a date with a start and end time, shows the duration between them, and hands
 * the result to a parcelable DateTimeIntervalSelectionModel taken from the intent. The editable
 * state lives in DataHolder. It is built from the intent's start and end extras, changed by the
 * three dialog listeners, and saved and restored with the activity state. Each listener writes one
 * field and calls rebuildUI, so onFillUI redraws every field from the holder. Saving merges the
 * date with each time and checks the pair with validate; onSave is called only when no error
 * string comes back.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.view.View;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.dialogs.PersistentDateTimeDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;

import java.util.Locale;

public class DateTimeIntervalSelectionActivity extends ActivityWithEmptyDataSource {

  /**
   * Intent extras with the initial start and end as millisecond times; DataHolder falls back to
   * the current local time when either one is missing.
   */
  public static final String INTENT_START_DATE_TIME = "start";
  public static final String INTENT_END_DATE_TIME = "end";

  /**
   * Supplies the title, duration label, validation and save behaviour; createUI reads the title
   * from it, so init has to set it before createUI runs.
   */
  private DateTimeIntervalSelectionModel _model;
  /**
   * Current edit state; restoreDataState may replace it, and onFillUI rebuilds it from the launch
   * intent if it is still null.
   */
  private DataHolder _dataHolder;
  private DefaultFieldLayout _date;
  private DefaultFieldLayout _start;
  private DefaultFieldLayout _end;
  private DefaultFieldLayout _duration;
  private View _saveBtn;
  private View _saveEmptyBtn;

  public void createUI() {
    setContentView(R.layout.interval_selection);
    setTitle(_model.getActivityTitle());

    _date = (DefaultFieldLayout) findViewById(R.id.scheduled_date);
    _start = (DefaultFieldLayout) findViewById(R.id.scheduled_start);
    _end = (DefaultFieldLayout) findViewById(R.id.scheduled_end);
    _duration = (DefaultFieldLayout) findViewById(R.id.scheduled_duration);
    _saveBtn = findViewById(R.id.save_btn);
    _saveEmptyBtn = findViewById(R.id.save_empty_btn);
  }

  public void init(Intent intent) {
    super.init(intent);
    _model = (DateTimeIntervalSelectionModel) IntentHelper.getParcelableExtra(intent, DateTimeIntervalSelectionModel.INTENT_DATE_MODEL);
    _dataHolder = new DataHolder(intent);
  }

  public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
    super.onCreateOptionsMenu(menuBuilder);
    // This menu action calls validate before onSave, like the save button.
    menuBuilder.addSaveMenuItem(new ActivityAction<DateTimeIntervalSelectionActivity>() {
      public void onAction(DateTimeIntervalSelectionActivity context) {
        final String validationError = _model.validate(context._dataHolder.getStartDateTime(), context._dataHolder.getEndDateTime());
        // A null result means valid; any other string is shown as the error, and nothing is saved.
        if (validationError == null) {
          _model.onSave(context, context._dataHolder.getStartDateTime(), context._dataHolder.getEndDateTime());
        } else {
          context.showValidationError(validationError);
        }
      }
    });
  }

  public void onFillUI() {
    super.onFillUI();

    // Covers the case where restoreDataState left the holder null, so the fields fall back to the
    // launch intent's values.
    if (_dataHolder == null) {
      _dataHolder = new DataHolder(getIntent());
    }

    _date.setValue(DateTools.formatDate(_dataHolder.getDate(), true));
    _date.setOnClickListenerAndArrow(new SafeClickListener() {
      public void handle() {
        // The listeners are static nested classes that receive the activity as a parameter, so
        // they hold no reference to this instance.
        showDialog(PersistentDateTimeDialog.createDateDialog(_dataHolder.getDate(), true, new OnDateSetListener()));
      }
    });

    _start.setValue(DateTools.formatTimeAMPM(_dataHolder.getStartTime()));
    _start.setOnClickListenerAndArrow(new SafeClickListener() {
      public void handle() {
        showDialog(PersistentDateTimeDialog.createTimeDialog(_dataHolder.getStartTime(), true, new OnStartTimeSetListener()));
      }
    });

    _end.setValue(DateTools.formatTimeAMPM(_dataHolder.getEndTime()));
    _end.setOnClickListenerAndArrow(new SafeClickListener() {
      public void handle() {
        showDialog(PersistentDateTimeDialog.createTimeDialog(_dataHolder.getEndTime(), true, new OnEndTimeSetListener()));
      }
    });

    _duration.setLabel(_model.getDurationLabel());
    // Shown as hours:minutes, as computed by DataHolder.getDuration.
    _duration.setValue(_dataHolder.getDuration());

    _saveBtn.setOnClickListener(new SafeClickListener() {
      public void handle() {
        final String validationError = _model.validate(_dataHolder.getStartDateTime(), _dataHolder.getEndDateTime());
        if (validationError == null) {
          _model.onSave(DateTimeIntervalSelectionActivity.this, _dataHolder.getStartDateTime(), _dataHolder.getEndDateTime());
        } else {
          showValidationError(validationError);
        }
      }
    });

    // Whether the save-empty button appears is decided by the model.
    _saveEmptyBtn.setVisibility(_model.showSaveEmptyButton() ? View.VISIBLE : View.GONE);
    _saveEmptyBtn.setOnClickListener(new SafeClickListener() {
      public void handle() {
        // Passes 0 for both start and end and does not call validate.
        _model.onSave(DateTimeIntervalSelectionActivity.this, 0, 0);
      }
    });
  }

  public void restoreDataState(BundleReader reader) {
    super.restoreDataState(reader);
    _dataHolder = (DataHolder) reader.getMibetroParcelable("dataHolder");
  }

  public void saveDataState(BundleWriter writer) {
    super.saveDataState(writer);
    writer.putMibetroParcelable("dataHolder", _dataHolder);
  }

  /**
   * The date is kept apart from the two times of day; getStartDateTime and getEndDateTime merge
   * them, so changing the date moves both ends together.
   */
  public static class DataHolder implements MibetroParcelable {

    private long _date;
    private long _startTime;
    private long _endTime;

    public DataHolder(Intent intent) {
      long now = CurrentTimeProvider.currentLocalTime();
      long startTime = intent.getLongExtra(INTENT_START_DATE_TIME, now);
      long endTime = intent.getLongExtra(INTENT_END_DATE_TIME, now);

      // Seconds are dropped from both times, and the date is taken from the start value only, so
      // the end keeps just its time within the day.
      _startTime = DateTools.getTimeInsideDateWithoutSeconds(startTime);
      _endTime = DateTools.getTimeInsideDateWithoutSeconds(endTime);
      _date = DateTools.getDatePart(startTime);
    }

    public long getDate() {
      return _date;
    }

    public String getDuration() {
      // Example: start 9:00 and end 10:05 differ by 3,900,000 ms, giving 65 minutes, then 1 hour
      // and 5 minutes, returned as "1:05".
      long duration = Math.round((_endTime - _startTime) / 1000 / 60);
      long durationHours = duration / 60;
      long durationMinutes = duration - durationHours * 60;
      // Minutes are padded to two digits with Locale.US, so the digits stay ASCII whatever the
      // device locale.
      return durationHours + ":" + String.format(Locale.US, "%02d", durationMinutes);
    }

    public long getEndDateTime() {
      return DateTools.mergeDateAndTime(_date, _endTime);
    }

    public long getEndTime() {
      return _endTime;
    }

    public long getStartDateTime() {
      return DateTools.mergeDateAndTime(_date, _startTime);
    }

    public long getStartTime() {
      return _startTime;
    }

    public void setDate(long date) {
      _date = date;
    }

    public void setEndTime(long endTime) {
      _endTime = endTime;
    }

    public void setStartTime(long startTime) {
      _startTime = startTime;
    }

    /**
     * The write order here must match the order the ParcelReader constructor below reads in.
     */
    public void writeToParcel(ParcelWriter parcel) {
      parcel.writeLong(_date);
      parcel.writeLong(_startTime);
      parcel.writeLong(_endTime);
    }

    public DataHolder(ParcelReader reader) {
      // Reads in write order: date, start, end.
      _date = reader.readLong();
      _startTime = reader.readLong();
      _endTime = reader.readLong();
    }
  }

  /**
   * Dialog callback for the start time: it stores the picked value and rebuilds the UI, so start,
   * end and duration are redrawn together.
   */
  public static class OnStartTimeSetListener implements PersistentDateTimeDialog.DateSetListener<DateTimeIntervalSelectionActivity> {
    private OnStartTimeSetListener() {}

    public void onDateSet(DateTimeIntervalSelectionActivity context, long date) {
      context._dataHolder.setStartTime(date);
      context.rebuildUI();
    }
  }

  /**
   * Same pattern as OnStartTimeSetListener, for the end time.
   */
  public static class OnEndTimeSetListener implements PersistentDateTimeDialog.DateSetListener<DateTimeIntervalSelectionActivity> {
    private OnEndTimeSetListener() {}

    public void onDateSet(DateTimeIntervalSelectionActivity context, long date) {
      context._dataHolder.setEndTime(date);
      context.rebuildUI();
    }
  }

  /**
   * Sets only the date; both times stay unchanged and are merged with the new date when saved.
   */
  public static class OnDateSetListener implements PersistentDateTimeDialog.DateSetListener<DateTimeIntervalSelectionActivity> {
    private OnDateSetListener() {}

    public void onDateSet(DateTimeIntervalSelectionActivity context, long date) {
      context._dataHolder.setDate(date);
      context.rebuildUI();
    }
  }
}
