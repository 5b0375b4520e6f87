/*
 * Shows a searchable list of online objects and returns the one the user picks. A Configuration
 * supplies the title, the data source and an optional click handler; it is built with its fluent
 * setters and sent inside the launching intent. init reads and checks that Configuration before
 * createDataSource hands its source to the base list. A click either finishes at once with the
 * picked object under INTENT_SELECTION_RESULT, or opens a follow-up activity whose OK result is
 * then passed back unchanged to this activity's caller.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.RequestCodes;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;

import java.util.List;

public class SelectionListActivity<T extends OnlineListDataObject> extends BaseOnlineListSearchActivity<T, SearchOnlineListDataSource<T>> {
  private static final String INTENT_CONFIGURATION = "configuration";
  /**
   * Key under which the plain click path stores the chosen object in the result intent; callers
   * read the selection from it.
   */
  public static final String INTENT_SELECTION_RESULT = "selectionResult";

  private Configuration<T> _configuration;

  @Override
  public void init(Intent intent) {
    super.init(intent);

    // The Configuration travels as an extra, so a missing or invalid one stops the activity here
    // with an IllegalStateException rather than failing later in createDataSource or setTitle.
    _configuration = (Configuration<T>) IntentHelper.getParcelableExtra(intent, INTENT_CONFIGURATION);
    Log.i(TAG, "configuration = " + _configuration);
    if (_configuration == null) {
      throw new IllegalStateException("Can't find configuration in the intent.");
    }
    if (!_configuration.isValid()) {
      throw new IllegalStateException("Configuration is invalid.");
    }

    setTitle(_configuration.getTitle());
  }

  @Override
  public void onOkResult(int requestCode, Intent data) {
    super.onOkResult(requestCode, data);
    // Only results from the activity opened by a custom click handler are forwarded; results for
    // other request codes are left to the base class alone.
    if (_configuration.shouldPassResultIntentBack(requestCode)) {
      Log.i(TAG, "Pass back " + Tools.getExtrasInfoForLog(data));
      finishWithOK(data);
    }
  }

  @Override
  public SearchOnlineListDataSource<T> createDataSource(Intent intent) {
    // Reads _configuration, so it gives the configured source only once init has stored it.
    return _configuration.getListDataSource();
  }

  @Override
  public void onClick(T inObject) {
    _configuration.handleClick(this, inObject);
  }

  /**
   * Describes one selection screen and travels inside the launch intent, so each field it holds is
   * written to the parcel; isValid requires a non-empty title and a data source, while the click
   * handler may stay null.
   */
  public static class Configuration<T extends OnlineListDataObject> implements MibetroParcelable {
    private static final int REQUEST_CODE_SHOW_ACTIVITY = RequestCodes.SELECTION_LIST_SHOW_ACTIVITY;
    private String _title;
    private SearchOnlineListDataSource<T> _listDataSource;
    private ShowActivityClickHandler<T> _customShowActivityClickHandler;

    public Configuration() {
    }

    public Intent createShowIntent(Context context) {
      Intent result = new Intent(context, SelectionListActivity.class);
      IntentHelper.putExtra(result, INTENT_CONFIGURATION, this);
      return result;
    }

    public SearchOnlineListDataSource<T> getListDataSource() {
      return _listDataSource;
    }

    public String getTitle() {
      return _title;
    }

    /**
     * With no custom handler the clicked object becomes the activity's result and the screen
     * closes; with one, the handler builds the next intent, and that activity's OK result later
     * returns through onOkResult and shouldPassResultIntentBack.
     */
    public void handleClick(SelectionListActivity<T> activity, T o) {
      if (_customShowActivityClickHandler == null) {
        Intent result = new Intent();
        IntentHelper.putExtra(result, INTENT_SELECTION_RESULT, o);
        activity.finishWithOK(result);
      } else {
        activity.startActivityForResult(_customShowActivityClickHandler.createNextActivity(activity, o), REQUEST_CODE_SHOW_ACTIVITY);
      }
    }

    public boolean isValid() {
      return !Tools.isEmpty(_title) && _listDataSource != null;
    }

    public Configuration<T> setCustomShowActivityClickHandler(ShowActivityClickHandler<T> customShowActivityClickHandler) {
      _customShowActivityClickHandler = customShowActivityClickHandler;
      return this;
    }

    public Configuration<T> setListDataSource(SearchOnlineListDataSource<T> listDataSource) {
      _listDataSource = listDataSource;
      return this;
    }

    /**
     * Builds a SimpleOnlineListDataSource for the given message class, applies the permanent
     * filters and stores it, replacing any source set earlier.
     */
    public <MsgT extends BaseOnlineListMessage<T>> Configuration<T> setSimpleDataSource(Class<MsgT> messageClass, List<MessageFilter> permanentFilter) {
      BaseOnlineListDataSource<T, MsgT> dataSource = new SimpleOnlineListDataSource<T, MsgT>(messageClass);
      dataSource.setPermanentFilters(permanentFilter);
      return setListDataSource(dataSource);
    }

    public Configuration<T> setTitle(String title) {
      _title = title;
      return this;
    }

    public Configuration<T> setTitleObjectName(String objectsName) {
      // For example, "customers" gives the title "Select customers".
      return setTitle("Select " + objectsName);
    }

    public boolean shouldPassResultIntentBack(int requestCode) {
      return REQUEST_CODE_SHOW_ACTIVITY == requestCode;
    }

    public void startActivityForResult(BaseActivity baseActivity, int requestCode) {
      baseActivity.startActivityForResult(createShowIntent(baseActivity), requestCode);
    }

    @Override
    public String toString() {
      return "Configuration{" +
          "_title='" + _title + '\'' +
          ", _listDataSource=" + _listDataSource +
          ", _customShowActivityClickHandler=" + _customShowActivityClickHandler +
          '}';
    }

    @Override
    public void writeToParcel(ParcelWriter out) {
      // Fields are written in the same order the private ParcelReader constructor reads them;
      // changing one side without the other mixes up the title, data source and handler.
      out.writeString(_title);
      out.writeMibetroParcelable(_listDataSource);
      out.writeMibetroParcelable(_customShowActivityClickHandler);
    }

    private Configuration(ParcelReader in) {
      _title = in.readString();
      _listDataSource = (SearchOnlineListDataSource<T>) in.readMibetroParcelable();
      _customShowActivityClickHandler = (ShowActivityClickHandler<T>) in.readMibetroParcelable();
    }
  }

  public interface ShowActivityClickHandler<T extends OnlineListDataObject> extends MibetroParcelable {
    Intent createNextActivity(Context context, T inObject);
  }
}
