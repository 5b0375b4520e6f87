/*
 * Edits a free-text work-order description and passes the trimmed text to a parcelable Handler
 * from the intent, which returns the next UI action from a task. The text is kept in DataHolder so
 * it survives recreation. The field's value is copied into the holder before state is saved and
 * before the result is handed on. The wizard handler stores the description in CreateWOData, flags
 * the wizard to end after contacts, and returns a finish action carrying an intent for
 * ReviewAndConfirmActivity.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.delegatedactions.FinishDelegatedUIAction;
import com.mibetro.devbrand.R;
import com.mibetro.wo.create.CreateWOData;

public class DescriptionActivity extends ActivityWithEmptyDataSource {

  /**
   * Holds the text between rebuilds; it stays null until onFillUI first runs or restoreDataState
   * sets it.
   */
  private DataHolder _dataHolder;
  private EditText _descriptionField;
  private Handler _handler;

  public static final String INTENT_DESCRIPTION = "description";

  /**
   * Does nothing before the holder exists, for example when state is saved before the first fill.
   */
  private void fillDataHolder() {
    if (_dataHolder == null) {
      return;
    }
    _dataHolder.description = _descriptionField.getStringValue();
  }

  private void onSave() {
    // The field is copied before the task starts, so the handler sees the latest typing.
    fillDataHolder();
    executeTask(new DelegatedUIActionAsyncTask() {
      public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
        // Trimmed, so leading and trailing whitespace never reaches the handler.
        return _handler.handle(context, _dataHolder.description.trim());
      }
    });
  }

  public void createUI() {
    setContentView(R.layout.wo_description);
    _descriptionField = (EditText) findViewById(R.id.wo_description_text);

    Button clearButton = (Button) findViewById(R.id.clear_btn);
    clearButton.setOnClickListener(new SafeClickListener() {
      public void handle() {
        // onFillUI keeps an existing holder, so after a clear the field is refilled from this null
        // value rather than from the intent extra.
        _dataHolder.description = null;
        rebuildUI();
      }
    });

    Button saveButton = (Button) findViewById(R.id.save_btn);
    saveButton.setOnClickListener(new SafeClickListener() {
      public void handle() {
        onSave();
      }
    });
  }

  public void init(Intent intent) {
    super.init(intent);
    _handler = (Handler) IntentHelper.getParcelableExtra(intent, "selection_handler");
  }

  public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
    super.onCreateOptionsMenu(menuBuilder);
    menuBuilder.addSaveMenuItem(new ActivityAction<DescriptionActivity>() {
      public void onAction(DescriptionActivity context) {
        context.onSave();
      }
    });
  }

  public void onFillUI() {
    super.onFillUI();

    // The intent extra is read only when the holder is first created; every later fill reuses the
    // holder.
    if (_dataHolder == null) {
      _dataHolder = new DataHolder();
      _dataHolder.description = getIntent().getStringExtra(INTENT_DESCRIPTION);
    }

    _descriptionField.setText(_dataHolder.description);
  }

  public void restoreDataState(BundleReader reader) {
    super.restoreDataState(reader);
    _dataHolder = (DataHolder) reader.getMibetroParcelable("dataHolder");
    _handler = (Handler) reader.getMibetroParcelable("selection_handler");
  }

  public void saveDataState(BundleWriter writer) {
    super.saveDataState(writer);
    // Unsaved typing is copied into the holder first, so it is written with the state.
    fillDataHolder();
    writer.putMibetroParcelable("dataHolder", _dataHolder);
    writer.putMibetroParcelable("selection_handler", _handler);
  }

  static public interface Handler extends MibetroParcelable {

    DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, String description) throws Exception;

  }

  public static class DataHolder implements MibetroParcelable {

    public String description;

    public DataHolder() {}

    public void writeToParcel(ParcelWriter parcel) {
      parcel.writeString(description);
    }

    /**
     * Mirrors writeToParcel, a single string.
     */
    private DataHolder(ParcelReader parcel) {
      description = parcel.readString();
    }
  }

  public static class WizardHandler implements Handler {

    private CreateWOData _data;

    public WizardHandler(CreateWOData data) {
      _data = data;
    }

    private WizardHandler(ParcelReader parcel) {
      _data = (CreateWOData) parcel.readMibetroParcelable();
    }

    public void writeToParcel(ParcelWriter parcel) {
      parcel.writeMibetroParcelable(_data);
    }

    public DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, String description) throws Exception {
      _data.setDescription(description);
      Intent intent = new Intent(context.getAndroidContext(), ReviewAndConfirmActivity.class);
      // This flag makes CustomerLocationsListActivity.WizardHandler skip its contact shortcuts and
      // auto-picks, so the contact list is shown whenever contacts exist.
      _data.setTerminateWizardAfterContacts(true);
      IntentHelper.putExtra(intent, "data", _data);
      // The review intent carries the updated data under "data" inside a FinishDelegatedUIAction.
      return new FinishDelegatedUIAction(intent);
    }
  }
}
