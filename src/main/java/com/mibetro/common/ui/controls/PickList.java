/*
 * Builds a list dialog from Displayable items and hands it to a BaseActivity to show, reporting
 * the picked item through a typed callback. Title and item labels are set in the constructor,
 * optionally with a trailing Cancel entry that reports nothing. showYesNo layers a boolean
 * callback on top by listing the YesNo values and adapting the picked one.
 */
package com.mibetro.common.ui.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mibetro.common.Displayable;
import com.mibetro.common.ui.core.BaseActivity;

import java.util.List;

public class PickList<T extends Displayable> extends AlertDialog.Builder {
    private final boolean _addCancelChoice;

    private PickList(Context context, String title, List<T> items, boolean addCancelChoice, final OnItemClickListener<T> listener) {
        super(context);
        // Must be set before setItems below, which reads it to size the label array.
        _addCancelChoice = addCancelChoice;
        setTitle(title);
        setItems(items, listener);
    }

    private AlertDialog.Builder setItems(final List<T> items, final OnItemClickListener<T> listener) {

        int i, size;
        final int count = items.size();
        // With Cancel the array has one extra slot at index count, e.g. three items give labels at
        // 0 to 2 and Cancel at 3.
        String[] itemTitles = new String[_addCancelChoice ? count + 1 : count];
        for (i = 0, size = count; i < size; i++) {
            itemTitles[i] = items.get(i).getDisplayableName();
        }
        if (_addCancelChoice) {
            itemTitles[count] = "Cancel";
        }

        return super.setItems(itemTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices at or past count can only be the Cancel entry, so the listener is not
                // called for it.
                if (which < count) {
                    listener.onClick(items.get(which));
                }
            }
        });
    }

    public static <T extends Displayable> void show(BaseActivity activity, String title, List<T> items, OnItemClickListener<T> listener) {
        show(activity, title, items, false, listener);
    }

    public static <T extends Displayable> void showWithCancel(BaseActivity activity, String title, List<T> items, OnItemClickListener<T> listener) {
        show(activity, title, items, true, listener);
    }

    private static <T extends Displayable> void show(BaseActivity activity, String title, List<T> items, boolean addCancel, OnItemClickListener<T> listener) {
        activity.showAlert(new PickList<T>(activity, title, items, addCancel, listener));
    }


    public static interface OnItemClickListener<T> {
        void onClick(T dialogItem);
    }


    public interface YesNoListener {
        void onYesNo(boolean yes);
    }

    public static class YesNoListenerAdapter implements PickList.OnItemClickListener<YesNo> {
        private final YesNoListener _listener;

        public YesNoListenerAdapter(YesNoListener listener) {
            _listener = listener;
        }

        @Override
        public void onClick(YesNo yesNo) {
            // Any value other than YES, including null, yields false.
            _listener.onYesNo(YesNo.YES.equals(yesNo));
        }
    }

    public static void showYesNo(BaseActivity activity, String title, YesNoListener listener) {
        // No Cancel entry is added, so the choice is limited to Yes and No.
        show(activity, title, YesNo.asList(), new YesNoListenerAdapter(listener));
    }
}
