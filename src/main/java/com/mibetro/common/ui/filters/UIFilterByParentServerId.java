/*
 * Keeps a parent server id and its display name, and turns the id into a FilterByParentServerId on
 * the filter's XML attribute. The id 0 marks the empty state: clear and both parent-object setters
 * fall back to it when given null, and isEmpty checks for it. Editing goes to the editor passed to
 * the constructor, and both values are saved to and restored from a bundle.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.staticdata.StaticData;

public class UIFilterByParentServerId extends SimpleUIFilterWithEditor<UIFilterEditor<UIFilterByParentServerId>> {
    private int _serverId = 0;
    private String _displayableName = null;


    public UIFilterByParentServerId(String label, String modelId, UIFilterEditor< UIFilterByParentServerId > editor ) {
        super(label, editor, modelId);
    }

    public void clear() {
        _serverId = 0;
        _displayableName = null;
    }

    public MessageFilter createMessageFilter() {
        return new FilterByParentServerId(getXmlAttrName(), _serverId);
    }

    public int getServerId() {
        return _serverId;
    }

    public String getValue() {
        // Returns null while the filter is empty, because clear and the null-parent setters leave
        // no name.
        return _displayableName;
    }

    public boolean isEmpty() {
        return _serverId == 0;
    }

    public void readStateFromBundle(BundleReader bundle) {
        super.readStateFromBundle(bundle);
        _serverId = bundle.getInt("serverId");
        _displayableName = bundle.getString("displayableName");
    }

    public void setFilterData(final int serverId, final String displayableName) {
        this._serverId = serverId;
        this._displayableName = displayableName;
    }

    /**
     * Online list objects and static data objects come in through separate methods but store the
     * same id and name pair; null resets the filter to id 0 with no name.
     */
    public void setOnlineParentObject(BaseOnlineListDataObject parentObjectOfMessage) {
        if (parentObjectOfMessage != null) {
            setFilterData(parentObjectOfMessage.getServerId(), parentObjectOfMessage.getDisplayableName());
        } else {
            setFilterData(0, null);
        }
    }

    public void setStaticDataParentObject(StaticData parentObjectOfMessage) {
        if (parentObjectOfMessage != null) {
            setFilterData( parentObjectOfMessage.getServerId(), parentObjectOfMessage.getDisplayableName() );
        } else {
            setFilterData( 0, null );
        }
    }

    @Override
    public void writeStateToBundle(BundleWriter bundle) {
        super.writeStateToBundle(bundle);
        bundle.putInt("serverId", _serverId);
        bundle.putString("displayableName", _displayableName);
    }

}
