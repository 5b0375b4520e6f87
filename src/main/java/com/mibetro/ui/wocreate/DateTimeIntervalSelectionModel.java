/*
 * Contract for a parcelable model that opens the interval screen, checks and saves the chosen
 * start and end, and supplies its title and labels.
 */
package com.mibetro.ui.wocreate;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.ui.core.BaseActivity;

public interface DateTimeIntervalSelectionModel extends MibetroParcelable {

  String INTENT_DATE_MODEL = "dateModel";

  void showActivity(BaseActivity context);

  void showActivity(BaseActivity context, long date, long startTime);

  void showActivity(BaseActivity context, int requestCode);

  void showActivity(BaseActivity context, int requestCode, long date, long startTime);

  void onSave(BaseActivity context, long start, long end);

  /**
   * Returns null when the pair is valid, otherwise the message the screen shows.
   */
  String validate(long start, long end);

  String getDurationLabel();

  String getActivityTitle();

  boolean showSaveEmptyButton();

}
