/*
 * Groups child filters into one filter, and passes each UI, state and clearing call to every child
 * in the order the children were added. The list counts as empty only when every child is empty.
 * Message filters come only from non-empty children. Validation runs every child's rules and can
 * add a list-wide rule that at least one child must be filled in.
 */
package com.mibetro.common.ui.filters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UIFiltersList implements UIFilterWithEditor {
    /**
     * Children in insertion order; the fan-out loops, the search in handleEditResult and the
     * bundle state under the key "filters" all follow this order.
     */
    private final List<UIFilter> _filters = new ArrayList<>();

    /**
     * Off by default; when set, validate reports one error if every child is empty.
     */
    private boolean _enforceNonEmpty = false;

    /**
     * Static so that any list of UI filters can be turned into message filters; empty children add
     * nothing, so an all-empty list leaves the output list unchanged.
     */
    public static void addMessageFiltersToList(List<MessageFilter> filters, List<UIFilter> uiFilters) {
        for (UIFilter filter : uiFilters) {
            if (!filter.isEmpty()) {
                filter.addMessageFiltersToList(filters);
            }
        }
    }

    public void addFilter(UIFilter filter) {
        _filters.add(filter);
    }

    @Override
    public void clear() {
        for (UIFilter filter : _filters) {
            filter.clear();
        }
    }

    @Override
    public void createUI(BaseActivity activity, LayoutInflater layoutInflater, ViewGroup parent) {
        for (UIFilter filter : _filters) {
            filter.createUI(activity, layoutInflater, parent);
        }
    }

    @Override
    public void detachUI() {
        for (UIFilter filter : _filters) {
            filter.detachUI();
        }
    }

    @Override
    public void fillUI() {
        for (UIFilter filter : _filters) {
            filter.fillUI();
        }
    }

    @Override
    public boolean handleEditResult(int requestCode, Intent intent) {
        // Stops at the first editor child that returns true, so later children never see that
        // result; children without an editor are skipped. Returns false when no child accepts it,
        // including when there are no children.
        for (UIFilter filter : _filters) {
            if (filter instanceof UIFilterWithEditor) {
                UIFilterWithEditor editorFilter = (UIFilterWithEditor) filter;
                if (editorFilter.handleEditResult(requestCode, intent)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        // With no children the loop does not run, and the list reports itself empty.
        for (UIFilter filter : _filters) {
            if (!filter.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isEnforceNonEmpty() {
        return _enforceNonEmpty;
    }

    @Override
    public void readFromUI() {
        for (UIFilter filter : _filters) {
            filter.readFromUI();
        }
    }

    @Override
    public void readStateFromBundle(BundleReader reader) {
        reader.readListStateFromBundle("filters", _filters);
    }

    public void setEnforceNonEmpty(boolean enforceNonEmpty) {
        _enforceNonEmpty = enforceNonEmpty;
    }

    @Override
    public void validate(List<ValidationResult> errors) {
        // Every child always applies its own rules. The non-empty rule applies only with
        // enforcement on and at least one child.
        boolean foundNonEmpty = false;
        for (UIFilter filter : _filters) {
            filter.validate(errors);

            foundNonEmpty |= (!filter.isEmpty());
        }
        // Example: with enforcement on and two empty children, one error with a null label is
        // added; with zero children no error is added even with enforcement on.
        if (_enforceNonEmpty && !_filters.isEmpty() && !foundNonEmpty) {
            errors.add(new ValidationResult(null, "At least one of the filters has to be specified"));
        }
    }

    @Override
    public void writeStateToBundle(BundleWriter writer) {
        writer.writeListStateToBundle("filters", _filters);
    }

    @Override
    public void addMessageFiltersToList(List<MessageFilter> filters) {
        addMessageFiltersToList(filters, _filters);
    }
}
