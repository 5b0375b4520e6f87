/*
 * Lets the user pick a date and a time and returns them to the caller as one long. showEditScreen
 * passes a DateTimeConfig in the intent, and init reads it. createUI builds two clickable fields
 * and the buttons, and onFillUI creates the DataHolder from the config's initial value on first
 * fill and shows its parts. Picker dialogs write the date or time into the DataHolder, which is
 * saved and restored with the activity state. Saving validates it and finishes with the merged
 * value under INTENT_RESULT.
 */
package com.mibetro.common.ui.activities.edit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.LinearListView;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.EmptyDataSource;
import com.mibetro.common.ui.dialogs.PersistentDateTimeDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;

public class EditDateTimeActivity extends ActivityWithEmptyDataSource {
  private DateTimeConfig _config;
  private DataHolder _dataHolder;
  //***********************************
  //
  //       activity control
  //
  //***********************************
  private static final String INTENT_CONFIG = "editDateTimeConfig";
  /**
   * Extra key for the chosen value; getEditDateTimeResult reads it back.
   */
  private static final String INTENT_RESULT = "editDateTimeResult";

  private Button _clearBtn, _submitBtn;
  private DefaultFieldLayout _dateField, _timeField;

  private Button createClearButton() {
    Button btn = new Button(this);
    btn.setText(getString(R.string.clear));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    btn.setLayoutParams(params);
    btn.setOnClickListener(new SafeClickListener() {
      @Override
      public void handle() {
        _dataHolder.clear();
        rebuildUI();
      }
    });

    return btn;
  }

  private DefaultFieldLayout createField(int labelId, View.OnClickListener listener) {
    DefaultFieldLayout fieldLayout = new DefaultFieldLayout(this);
    fieldLayout.setLabel(getString(labelId));
    fieldLayout.setLabelAndValueWeights();
    fieldLayout.setOnClickListenerAndArrow(listener);

    return fieldLayout;
  }

  private Button createSubmitButton() {
    Button btn = new Button(this);
    btn.setText(getString(R.string.save));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    btn.setLayoutParams(params);
    btn.setOnClickListener(new SafeClickListener() {
      @Override
      public void handle() {
        onSave();
      }
    });

    return btn;
  }

  /**
   * Returns 0 when the extra is missing. That is the same value an optional screen returns when
   * both parts were cleared.
   */
  public static long getEditDateTimeResult(Intent intent) {
    return intent.getLongExtra(INTENT_RESULT, 0);
  }

  /**
   * Finishes with OK only when getValidationMessage reports no problem. Otherwise it shows the
   * message and keeps the screen open.
   */
  private void onSave() {
    String error = getValidationMessage();
    if (Tools.isEmpty(error)) {
      Intent data = new Intent();
      data.putExtra(INTENT_RESULT, _dataHolder.getValue());
      finishWithOK(data);
    } else {
      warning(error);
    }
  }

  /**
   * Starts the screen for a result. The caller reads the value in onActivityResult through
   * getEditDateTimeResult.
   */
  public static void showEditScreen(Activity parent, DateTimeConfig config, int requestCode) {
    Intent intent = new Intent(parent, EditDateTimeActivity.class);
    IntentHelper.putExtra(intent, INTENT_CONFIG, config);
    parent.startActivityForResult(intent, requestCode);
  }

  @Override
  public void createUI() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    LinearListView listView = new LinearListView(this);
    listView.setOrientation(LinearListView.VERTICAL);
    listView.setSupportShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING| LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);

    _dateField = createField(R.string.date, new SafeClickListener() {
      @Override
      public void handle() {
        // Passes the current date part, which is 0 when no date is set.
        showDialog(PersistentDateTimeDialog.createDateDialog(_dataHolder.date, true, new OnDateSetListener()));
      }
    });
    _timeField = createField(R.string.time, new SafeClickListener() {
      @Override
      public void handle() {
        // An unset time holds Long.MIN_VALUE, so the dialog gets 0 instead of that marker.
        long value = _dataHolder.isTimeSet() ? _dataHolder.time : 0;
        showDialog(PersistentDateTimeDialog.createTimeDialog(value, true, new OnTimeSetListener()));
      }
    });
    listView.addView(_dateField);
    listView.addView(_timeField);

    LinearLayout buttons = new LinearLayout(this);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    // The clear button exists only for optional values, so a required screen cannot be reset to
    // empty.
    if (!_config.isRequired()) {
      _clearBtn = createClearButton();
      buttons.addView(_clearBtn);
    }
    _submitBtn = createSubmitButton();
    buttons.addView(_submitBtn);

    root.addView(listView);
    root.addView(buttons);

    setContentView(root);
  }

  /**
   * Checks run in order: first a required screen with an empty holder, then a time without a date,
   * then a date without a time. For example, a date set with the time unset yields the time
   * message. An optional screen with both parts empty passes and returns 0.
   */
  public String getValidationMessage() {
    if (_config.isRequired() && _dataHolder.isEmpty()) {
      return _config.getTitle() + " is required and should not be empty.";
    } else if (_dataHolder.isTimeSet() && !_dataHolder.isDateSet()) {
      return "Date is required and should not be empty.";
    } else if (!_dataHolder.isTimeSet() && _dataHolder.isDateSet()) {
      return "Time is required and should not be empty.";
    }

    return null;
  }

  @Override
  public void init(Intent intent) {
    super.init(intent);
    // Every other method dereferences _config, so this extra must be present in the intent.
    _config = (DateTimeConfig) IntentHelper.getParcelableExtra(intent, INTENT_CONFIG);
  }

  @Override
  public void onCreateOptionsMenu(MenuBuilder builder) {
    super.onCreateOptionsMenu(builder);
    builder.addSaveMenuItem(new ActivityAction<EditDateTimeActivity>() {
      @Override
      public void onAction(EditDateTimeActivity activity) {
        activity.onSave();
      }
    });
  }

  @Override
  public void restoreDataState(BundleReader bundleReader) {
    super.restoreDataState(bundleReader);
    // When nothing was saved, the holder can be null here, and onFillUI then builds it from the
    // config.
    _dataHolder = bundleReader.getMibetroParcelable("dataHolder");
  }

  @Override
  public void saveDataState(BundleWriter bundleWriter) {
    super.saveDataState(bundleWriter);
    bundleWriter.putMibetroParcelable("dataHolder", _dataHolder);
  }

  @Override
  public void onFillUI(EmptyDataSource dataSource) {
    super.onFillUI(dataSource);
    // Builds from the initial value only when nothing was restored, so restored edits are not
    // overwritten.
    if (_dataHolder == null) {
      _dataHolder = new DataHolder(_config.getInitialValue());
    }

    setTitle(_config.getTitle());
    _dateField.setValue(_dataHolder.isDateSet() ? DateTools.formatDate(_dataHolder.date) : "N/A");
    _timeField.setValue(_dataHolder.isTimeSet() ? DateTools.formatTime(_dataHolder.time) : "N/A");
    // Null on required screens, where no clear button was created. The button is disabled when
    // both parts are empty.
    if (_clearBtn != null) {
      _clearBtn.setEnabled(!_dataHolder.isEmpty());
    }
  }

  /**
   * Static and stateless: the dialog hands in the activity, so the listener keeps no reference to
   * it.
   */
  private static class OnDateSetListener implements PersistentDateTimeDialog.DateSetListener<EditDateTimeActivity> {

    @Override
    public void onDateSet(EditDateTimeActivity activity, long value) {
      activity._dataHolder.date = value;
      activity.rebuildUI();
    }
  }

  /**
   * Same shape as the date listener, but stores the value as the time part.
   */
  private static class OnTimeSetListener implements PersistentDateTimeDialog.DateSetListener<EditDateTimeActivity> {

    @Override
    public void onDateSet(EditDateTimeActivity activity, long value) {
      activity._dataHolder.time = value;
      activity.rebuildUI();
    }
  }

  /**
   * Appends the initial value after BaseConfig's fields, in both the writer and the reader.
   */
  public static class DateTimeConfig extends BaseConfig {
    private final long _initialValue;

    public DateTimeConfig(String title, long initialValue, boolean isRequired) {
      super(title, isRequired);
      _initialValue = initialValue;
    }

    public long getInitialValue() {
      return _initialValue;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
      super.writeToParcel(parcelWriter);
      parcelWriter.writeLong(_initialValue);
    }

    public DateTimeConfig(ParcelReader parcelReader) {
      super(parcelReader);
      _initialValue = parcelReader.readLong();
    }
  }

  public static class DataHolder implements MibetroParcelable {
    /**
     * The date uses 0 as empty, but the time uses this marker, so a time of 0 still counts as set.
     */
    public static final long EMPTY_TIME = Long.MIN_VALUE;

    public long date = 0;
    public long time = 0;

    /**
     * A value of 0 means no initial value and leaves both parts empty. Any other value is split
     * into its date part and the time inside that date.
     */
    public DataHolder(long value) {
      if (value != 0) {
        date = DateTools.getDatePart(value);
        time = DateTools.getTimeInsideDate(value);
      } else {
        date = 0;
        time = EMPTY_TIME;
      }
    }

    public void clear() {
      date = 0;
      time = EMPTY_TIME;
    }

    /**
     * Merges the parts when both are set. A date without a time returns the date alone, and an
     * unset date returns 0 even if a time is set.
     */
    public long getValue() {
      if (isDateSet()) {
        return isTimeSet() ? DateTools.mergeDateAndTime(date, time) : date;
      }

      return 0;
    }

    public boolean isDateSet() {
      return date != 0;
    }

    public boolean isEmpty() {
      return !isDateSet() && !isTimeSet();
    }

    public boolean isTimeSet() {
      return time != EMPTY_TIME;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
      parcelWriter.writeLong(date);
      parcelWriter.writeLong(time);
    }

    /**
     * Reads the date and then the time, matching writeToParcel, so the empty-time marker is
     * restored as written.
     */
    public DataHolder(ParcelReader parcelReader) {
      date = parcelReader.readLong();
      time = parcelReader.readLong();
    }
  }
}
