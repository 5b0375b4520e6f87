/*
 * Shows a list of choices in an AlertDialog and hands the picked item to a listener. The dialog
 * can be rebuilt after recreation because its items, its cancel flag and its listener are written
 * to a parcel and read back in the same order. Enum values are wrapped in Item so they can be
 * parcelled as Serializable. The enum listener is wrapped too, so it still receives the bare enum
 * constant. Both constructors are private, so instances come from the static factory methods or
 * from the parcel.
 */
package com.mibetro.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.controls.YesNo;
import com.mibetro.common.ui.core.MibetroActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersistentPickListDialog<ActivityT extends MibetroActivity, T extends Displayable & MibetroParcelable> extends AbstractPersistentDialog<ActivityT> {
    /**
     * When true, a "Cancel" row is added after the items at index _items.size(), and the click
     * handler does not pass that row to the listener.
     */
    private final boolean _addCancelChoice;
    private final OnItemClickListener<ActivityT, T> _clickListener;
    /**
     * The row index the dialog reports is used directly as an index into this list, so row order
     * and list order are the same.
     */
    private final List<T> _items;

    /*
     * ENUM LIST PART
     */
    public static class Item<T extends Enum<T> & Displayable> implements Displayable, MibetroParcelable {
        public final T enumValue;

        public Item(T enumValue) {
            this.enumValue = enumValue;
        }

        @Override
        public String getDisplayableName() {
           return enumValue.getDisplayableName();
        }

        @Override
        public void writeToParcel(ParcelWriter wr) {
            wr.writeSerializable(enumValue);
        }

        @SuppressWarnings({"unchecked"})
        public Item(ParcelReader rd) {
            enumValue = (T) rd.readSerializable();
        }
    }

    /**
     * Unification of listeners type
     */
    public static class OnItemClickListenerEnumWrapper<ActivityT extends MibetroActivity, EnumT extends Enum<EnumT> & Displayable> implements OnItemClickListener<ActivityT, PersistentPickListDialog.Item<EnumT>> {
        private final OnItemClickListener<ActivityT, EnumT> _clickListener;

        public OnItemClickListenerEnumWrapper(OnItemClickListener<ActivityT, EnumT> clickListener) {
            _clickListener = clickListener;
        }

        @Override
        public void onClick(ActivityT activity, PersistentPickListDialog.Item<EnumT> item) {
            _clickListener.onClick(activity, item.enumValue);
        }
    }

    /**
     * Wraps each enum value in the same order as the input; an empty input gives a dialog with no
     * rows, or only the Cancel row.
     */
    private static <EnumT extends Enum<EnumT> & Displayable> List<PersistentPickListDialog.Item<EnumT>> convertItems(List<EnumT> enumItems) {
        List<PersistentPickListDialog.Item<EnumT>> items = new ArrayList<PersistentPickListDialog.Item<EnumT>>();
        for (EnumT enumItem : enumItems) {
            items.add(new PersistentPickListDialog.Item<EnumT>(enumItem));
        }
        return items;
    }

    private static <EnumT extends Enum<EnumT> & Displayable> List<PersistentPickListDialog.Item<EnumT>> convertItems(EnumT[] enumItems) {
        return convertItems(Arrays.asList(enumItems));
    }

    /**
     * Unwraps generic PersistentPickListDialog operating Item<T> and makes use of it to catch popup clicks.
     */
    private static <ActivityT extends MibetroActivity, EnumT extends Enum<EnumT> & Displayable> OnItemClickListener<ActivityT, PersistentPickListDialog.Item<EnumT>> convertListener(
		    OnItemClickListener<ActivityT, EnumT> clickListener
    ) {
        return new OnItemClickListenerEnumWrapper<ActivityT, EnumT>(clickListener);
    }
    /**
     * END OF ENUM LIST PART
     */

    public interface OnItemClickListener<ActivityT extends MibetroActivity, T> extends Serializable {
        public void onClick(ActivityT activity, T item);
    }

    public static <ActivityT extends MibetroActivity, T extends Displayable & MibetroParcelable> PersistentPickListDialog<ActivityT, T> createDialog(String titleText, List<T> items, OnItemClickListener<ActivityT, T> clickListener) {
        return createDialog(titleText, items, false, clickListener);
    }

    public static <ActivityT extends MibetroActivity, T extends Displayable & MibetroParcelable> PersistentPickListDialog<ActivityT, T> createDialog(String titleText, List<T> items, boolean addCancelChoice, OnItemClickListener<ActivityT, T> clickListener) {
        return new PersistentPickListDialog<ActivityT, T>(titleText, items, addCancelChoice, clickListener);
    }

    public static <ActivityT extends MibetroActivity, EnumT extends Enum<EnumT> & Displayable> PersistentPickListDialog<ActivityT, ?> createEnumDialog(String titleText, EnumT[] enumItems, OnItemClickListener<ActivityT, EnumT> clickListener) {
        return createEnumDialog(titleText, enumItems, false, clickListener);
    }

    public static <ActivityT extends MibetroActivity, EnumT extends Enum<EnumT> & Displayable> PersistentPickListDialog<ActivityT, ?> createEnumDialog(String titleText, List<EnumT> enumItems, OnItemClickListener<ActivityT, EnumT> clickListener) {
        return createEnumDialog(titleText, enumItems, false, clickListener);
    }

    /**
     * The return type uses a wildcard because the dialog's element type is Item<EnumT>, not EnumT;
     * the wrapped listener unwraps the item again on click.
     */
    public static <ActivityT extends MibetroActivity, EnumT extends Enum<EnumT> & Displayable> PersistentPickListDialog<ActivityT, ?> createEnumDialog(String titleText, EnumT[] enumItems, boolean addCancelChoice, OnItemClickListener<ActivityT, EnumT> clickListener) {
        return new PersistentPickListDialog<ActivityT, Item<EnumT>>(titleText, convertItems(enumItems), addCancelChoice, convertListener(clickListener));
    }

    public static <ActivityT extends MibetroActivity, EnumT extends Enum<EnumT> & Displayable> PersistentPickListDialog<ActivityT, ?> createEnumDialog(String titleText, List<EnumT> enumItems, boolean addCancelChoice, OnItemClickListener<ActivityT, EnumT> clickListener) {
        return new PersistentPickListDialog<ActivityT, Item<EnumT>>(titleText, convertItems(enumItems), addCancelChoice, convertListener(clickListener));
    }

    /**
     * Rows follow the order of YesNo.values(), and no Cancel row is added.
     */
    public static <ActivityT extends MibetroActivity> PersistentPickListDialog<ActivityT, ?> createYesNoDialog(String titleText, OnItemClickListener<ActivityT, YesNo> clickListener) {
        return createEnumDialog(titleText, YesNo.values(), false, clickListener);
    }

    @SuppressWarnings({"unchecked"})
    private PersistentPickListDialog(ParcelReader reader) {
        super(reader);
        _items = reader.readTypedList();
        _addCancelChoice = reader.readBool();
        _clickListener = (OnItemClickListener<ActivityT, T>) reader.readSerializable();
    }

    private PersistentPickListDialog(String titleText, List<T> items, boolean addCancelChoice, OnItemClickListener<ActivityT, T> clickListener) {
        super(titleText);
        _items = items;
        _addCancelChoice = addCancelChoice;
        _clickListener = clickListener;
    }

    private DialogInterface.OnClickListener getDialogButtonClickListener(final ActivityT activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                // Every row, including Cancel, dismisses the dialog before any listener runs.
                dismissPersistentDialog(dialogInterface);
                // With 3 items and a cancel row, rows 0 to 2 call the listener with _items.get(n),
                // while row 3 (Cancel) fails this check and only dismisses.
                if (n < _items.size()) {
                    _clickListener.onClick(activity, _items.get(n));
                }
            }
        };
    }

    private void setItems(ActivityT activity, AlertDialog.Builder builder) {
        // One extra slot when a cancel row is wanted: 3 items give an array of length 4, and
        // res[3] becomes "Cancel".
        String[] res = new String[_addCancelChoice ? (_items.size() + 1) : _items.size()];
        for (int i = 0; i < _items.size(); ++i) {
            res[i] = _items.get(i).getDisplayableName();
        }
        if (_addCancelChoice) {
            res[_items.size()] = "Cancel";
        }
        builder.setItems(res, getDialogButtonClickListener(activity));
    }

    @Override
    public Dialog createDialogInstance(ActivityT activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getWrappedActivity());
        setItems(activity, builder);
        // Lets the back key close the dialog without any listener call.
        builder.setCancelable(true);
        return builder.create();
    }

    /**
     * Calls the listener directly, without the dialog and without dismissing anything.
     */
    public final void onItemClick(ActivityT activity, T item) {
        _clickListener.onClick(activity, item);
    }

    @Override
    public void writeToParcel(ParcelWriter wr) {
        // This write order must match the reading constructor.
        super.writeToParcel(wr);
        wr.writeTypedList(_items);
        wr.writeBool(_addCancelChoice);
        wr.writeSerializable(_clickListener);
    }
}
