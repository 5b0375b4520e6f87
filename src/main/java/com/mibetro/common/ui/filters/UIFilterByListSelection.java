/*
 * Filters messages by a parent object that the user picks from an online list, and emits a
 * FilterByParentServerId on the filter's XML attribute. The nested Editor holds the list title,
 * the list's own message filters and the message class. It builds a SelectionListActivity intent
 * from them and writes the returned object back through setSelection. The selection is also saved
 * to and restored from a bundle under one shared key.
 */
package com.mibetro.common.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.activities.lists.SelectionListActivity;

import java.util.ArrayList;

public class UIFilterByListSelection<ObjectT extends BaseOnlineListDataObject, MessageT extends BaseOnlineListMessage<ObjectT>>
        extends SimpleUIFilterWithEditor<UIFilterByListSelection.Editor<ObjectT, MessageT>> {

    private ObjectT _selection;

    public UIFilterByListSelection(String label, final String selectionTitle, String modelId, final ArrayList<MessageFilter> filters, Class<MessageT> msgClazz) {
        super(label, new Editor<ObjectT, MessageT>(selectionTitle, filters, msgClazz), modelId);
    }

    public void clear() {
        _selection = null;
    }

    public MessageFilter createMessageFilter() {
        // With no selection the server id sent is 0, and isEmpty reports true in that same state.
        return new FilterByParentServerId(getXmlAttrName(), _selection != null ? _selection.getServerId() : 0);
    }

    public ObjectT getSelection() {
        return _selection;
    }

    public String getValue() {
        // Shows "N/A" instead of null when nothing is selected.
        return _selection != null ? _selection.getDisplayableName() : "N/A";
    }

    public boolean isEmpty() {
        return _selection == null;
    }

    public void readStateFromBundle(BundleReader bundle) {
        super.readStateFromBundle(bundle);
        // This is an unchecked cast: whatever parcelable was written under "selection" is taken as
        // ObjectT.
        _selection = (ObjectT) bundle.getMibetroParcelable("selection");
    }

    public void setSelection(final ObjectT selection) {
        this._selection = selection;
    }

    @Override
    public void writeStateToBundle(BundleWriter bundle) {
        super.writeStateToBundle(bundle);
        bundle.putMibetroParcelable("selection", _selection);
    }

    public static class Editor<ObjectT2 extends BaseOnlineListDataObject, MessageT2 extends BaseOnlineListMessage<ObjectT2>> extends SimpleFilterEditor<UIFilterByListSelection<ObjectT2, MessageT2>> {
        private final String _editorTitle;
        private final ArrayList<MessageFilter> _filters;
        private final Class<MessageT2> _msgClazz;

        public Editor(String editorTitle, final ArrayList<MessageFilter> filters, Class<MessageT2> msgClazz) {
            _editorTitle = editorTitle;
            _filters = filters;
            _msgClazz = msgClazz;
        }

        /**
         * The intent depends only on the editor's title, message class and filters; the filter's
         * current selection is not passed to the list.
         */
        public Intent createEditIntent(UIFilterByListSelection filter, Context context) {
            SelectionListActivity.Configuration<ObjectT2> configuration = new SelectionListActivity.Configuration<ObjectT2>();
            configuration.setTitle(_editorTitle);
            configuration.setSimpleDataSource(_msgClazz, _filters);
            return configuration.createShowIntent(context);
        }

        public void handleEditResult(UIFilterByListSelection<ObjectT2, MessageT2> filter, Intent intent) {
            // Reads the picked object under "selectionResult"; a null extra leaves the filter
            // empty.
            filter.setSelection((ObjectT2) IntentHelper.getParcelableExtra(intent, "selectionResult"));
        }
    }
}
