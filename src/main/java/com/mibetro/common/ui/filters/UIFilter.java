/*
 * Contract for one filter on a filter screen. A filter builds and detaches its view, moves values
 * between the view and itself, and reports emptiness and validation results. It also adds its
 * MessageFilters to a list and saves state through MibetroBundleable.
 */
package com.mibetro.common.ui.filters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.MibetroBundleable;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

public interface UIFilter extends MibetroBundleable {

    void addMessageFiltersToList(List<MessageFilter> filters);

    void clear();

    void createUI(BaseActivity activity, LayoutInflater layoutInflater, ViewGroup layout);

    void detachUI();

    void fillUI();

    boolean isEmpty();

    void readFromUI();

    void validate(List<ValidationResult> validationList);
}
