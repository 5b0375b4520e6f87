/*
 * Selection-list model that draws each item as a DefaultFieldLayout showing only a label and an
 * arrow, the label being the item's displayable name; the constructors only forward to
 * OnlineSelectionListModel.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.MibetroActivity;

public abstract class SimpleOnlineSelectionListModel<T extends Displayable> extends OnlineSelectionListModel<T> {
  public SimpleOnlineSelectionListModel(ParcelReader in) {
    super(in);
  }

  public SimpleOnlineSelectionListModel(UIFiltersPosition uiFiltersPosition, String filterDisplayName) {
    super(uiFiltersPosition, filterDisplayName);
  }

  public SimpleOnlineSelectionListModel(UIFiltersPosition uiFiltersPosition, String filterDisplayName, String filterShortDisplayString) {
    super(uiFiltersPosition, filterDisplayName, filterShortDisplayString);
  }

  @Override
  public View createItemView(Context context, LayoutInflater layoutInflater) {
    return new DefaultFieldLayout(context);
  }

  @Override
  public void fillItemView(View view, T item, MibetroActivity context) {
    // The cast holds only for views made by createItemView, so a subclass that overrides one of
    // these two methods must override the other to match.
    DefaultFieldLayout layout = (DefaultFieldLayout) view;
    layout.setLabelOnlyWeights();
    layout.setArrow(true);
    layout.setLabel(item.getDisplayableName());
  }

}
