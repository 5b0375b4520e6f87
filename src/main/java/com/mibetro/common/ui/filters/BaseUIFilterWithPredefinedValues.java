/*
 * Base for filters whose value is chosen from a fixed list. The selection is kept as an item,
 * saved to a bundle as its index in the list, and turned into a MessageFilter by a pluggable
 * mapper. An optional fake empty value at index 0 means "no filter", and isEmpty is true only
 * while that exact object is selected. Subclasses build the view and show the selection.
 */
package com.mibetro.common.ui.filters;

import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.common.Displayable;
import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.FilterByTextPattern;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.utils.IdAndName;
import com.mibetro.common.utils.NameValue;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseUIFilterWithPredefinedValues<T extends Displayable> extends SimpleUIFilter {
    /**
     * Has no state: both constructors and writeToParcel do nothing, so a parcelled mapper carries
     * no data.
     */
    public static abstract class BaseMessageFilterMapper<T> implements MessageFilterMapper<T> {
        public BaseMessageFilterMapper() {

        }

        public BaseMessageFilterMapper(ParcelReader reader) {

        }

        @Override
        public void writeToParcel(ParcelWriter writer) {

        }
    }

    public static class IdAndNameMessageFilterMapper extends BaseMessageFilterMapper<IdAndName> {
        public IdAndNameMessageFilterMapper() {

        }

        public IdAndNameMessageFilterMapper(ParcelReader reader) {
            super(reader);
        }

        @Override
        public MessageFilter createMessageFilter(String _xmlAttr, IdAndName selectedItem) {
            // Filters on the selected item's id under the given attribute name.
            return new FilterByParentServerId(_xmlAttr, selectedItem.getId());
        }
    }

    public static class NameValueMessageFilterMapper extends BaseMessageFilterMapper<NameValue> {
        public NameValueMessageFilterMapper() {

        }

        public NameValueMessageFilterMapper(ParcelReader reader) {
            super(reader);
        }

        @Override
        public MessageFilter createMessageFilter(String _xmlAttr, NameValue selectedItem) {
            // Uses the item's value, not its display name, as the text pattern.
            return new FilterByTextPattern(_xmlAttr, selectedItem.getValue());
        }
    }

    /**
     * Shared mapper instances, which works because the mappers hold no state.
     */
    public static final MessageFilterMapper<IdAndName> ID_AND_NAME_MAPPER = new IdAndNameMessageFilterMapper();
    public static final MessageFilterMapper<NameValue> NAME_VALUE_MAPPER = new NameValueMessageFilterMapper();
    private T _selectedItem;

    /**
     * Sentinel for "no selection"; isEmpty compares it by identity.
     */
    private final T _fakeEmptyValue;

    private final MessageFilterMapper<T> _messageFilterMapper;
    /**
     * A copy of the caller's list: the fake empty value at index 0 when one is given, then the
     * caller's values in order.
     */
    private final ArrayList<T> _values;

    public BaseUIFilterWithPredefinedValues(String filterName, String xmlAttr, MessageFilterMapper<T> messageFilterMapper, List<T> values, T fakeEmptyValue) {
        super(filterName, xmlAttr);
        _messageFilterMapper = messageFilterMapper;
        _values = new ArrayList<T>();
        _fakeEmptyValue = fakeEmptyValue;
        // With values [A, B] and fake value E, the list becomes [E, A, B] and E is selected;
        // without E, A is selected, so values must not be empty.
        if (_fakeEmptyValue != null) {
            _values.add(_fakeEmptyValue);
            _selectedItem = _fakeEmptyValue;
        } else {
            _selectedItem = values.get(0);
        }
        _values.addAll(values);
    }

    public BaseUIFilterWithPredefinedValues(String filterName, String xmlAttr, MessageFilterMapper<T> messageFilterMapper, List<T> values) {
        this(filterName, xmlAttr, messageFilterMapper, values, null);
    }

    @Override
    public final MessageFilter createMessageFilter() {
        return _messageFilterMapper.createMessageFilter(getXmlAttrName(), _selectedItem);
    }

    @Override
    public final void fillUI() {
        // indexOf gives -1 when the selection set through setSelectedItem is not in the list.
        fillUI(_selectedItem, _values.indexOf(_selectedItem));
    }

    @Override
    public final View createFilterView(BaseActivity activity, LayoutInflater inflater) {
        return createFilterView(activity, inflater, _values);
    }

    @Override
    public final void clear() {
        // Resets to index 0, which is the fake empty value when one was given, otherwise the first
        // real value.
        _selectedItem = _values.get(0);
    }

    @Override
    public boolean isEmpty() {
        // Without a fake empty value the filter never counts as empty.
        return _fakeEmptyValue != null && _selectedItem == _fakeEmptyValue;
    }

    public final T getSelectedItem() {
        return _selectedItem;
    }

    /**
     * Does not check membership; a selection outside the list saves as -1 and restores to index 0.
     */
    public final void setSelectedItem(T selectedItem) {
        _selectedItem = selectedItem;
    }

    public abstract View createFilterView(BaseActivity activity, LayoutInflater inflater, List<T> values);
    public abstract void fillUI(T selectedItem, int position);

    @Override
    public void readStateFromBundle(BundleReader reader) {
        super.readStateFromBundle(reader);
        // -1 means the selection was not in the list when saved. It restores to index 0, the fake
        // empty value when one was given, otherwise the first real value.
        int selectedItem = reader.getInt("selectedItem");
        // The saved index must be valid for the current list, so it relies on the same values in
        // the same order as when it was saved.
        if (selectedItem >= 0) {
            _selectedItem = _values.get(selectedItem);
        } else {
            _selectedItem = _values.get(0);
        }

    }

    @Override
    public void writeStateToBundle(BundleWriter writer) {
        super.writeStateToBundle(writer);
        // indexOf matches by equals and takes the first equal element.
        int selectedIndex = _values.indexOf(_selectedItem);
        writer.putInt("selectedItem", selectedIndex);
    }

    public interface MessageFilterMapper<T> extends MibetroParcelable {
        public MessageFilter createMessageFilter(String _xmlAttr, T selectedItem);
    }
}
