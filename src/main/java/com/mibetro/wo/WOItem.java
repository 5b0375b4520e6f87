/*
 * Persisted work-order child that records one task on one asset, stored as a table row through
 * ORMLite annotations. updateFromXmlResponse lets the parent class read its own attributes and
 * then overwrites every field of this class from short attribute names. The setters let local
 * edits change the same fields, and WOItemMessage sends them back under the same names.
 * getProblemDescription joins the asset name, task name and comment into one colon-separated
 * string.
 */
package com.mibetro.wo;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WOItem extends WOChild {
    /**
     * Values meant for _dispositionId. They are Integer objects, so compare them by value (equals
     * or unboxing), never by reference against other Integers.
     */
    public static final Integer WOITEM_NOT_DONE_DESPOSITION_ID = 1;
    public static final Integer WOITEM_DONE_DESPOSITION_ID = 2;

    @DatabaseField
    private int _taskId;
    @DatabaseField
    private String _taskName;

    @DatabaseField
    private int _assetId;
    @DatabaseField
    private String _assetName;
    @DatabaseField
    private int _modelId;

    @DatabaseField
    private int _dispositionId;
    @DatabaseField
    private int _groupId;
    @DatabaseField
    private String _comment;
    /**
     * WOItemMessage sends this flag to the server as the text "1" or "0".
     */
    @DatabaseField
    private boolean _fakeAssets;

    public int getAssetId() {
        return _assetId;
    }

    public String getAssetName() {
        return _assetName;
    }

    public String getComment() {
        return _comment;
    }

    public int getDispositionId() {
        return _dispositionId;
    }

    public boolean getFakeAssets() {
        return _fakeAssets;
    }

    public int getGroupId() {
        return _groupId;
    }

    public int getModelId() {
        return _modelId;
    }

    /**
     * String concatenation turns a null asset or task name into the text "null". Only the comment
     * goes through Tools.nvl.
     */
    public String getProblemDescription() {
        return _assetName + ":" + _taskName + ":" + Tools.nvl(_comment);
    }

    public int getTaskId() {
        return _taskId;
    }

    public String getTaskName() {
        return _taskName;
    }

    public void setAssetId(final int assetId) {
        _assetId = assetId;
    }

    public void setAssetName(final String assetName) {
        _assetName = assetName;
    }

    public void setComment(final String comment) {
        _comment = comment;
    }

    public void setDispositionId(final int id) {
        _dispositionId = id;
    }

    public void setFakeAssets(final boolean fakeAssets) {
        _fakeAssets = fakeAssets;
    }

    public void setGroupId(final int id) {
        _groupId = id;
    }

    public void setModelId(final int modelId) {
        _modelId = modelId;
    }

    public void setTaskId(final int taskId) {
        _taskId = taskId;
    }

    public void setTaskName(final String taskName) {
        _taskName = taskName;
    }

    @Override
    public void updateFromXmlResponse(XmlResponseElement element) {
        // The parent reads its attributes first. Every field of this class is then replaced from
        // the element, so local edits not yet sent are overwritten.
        super.updateFromXmlResponse(element);
        _assetName = element.getAttributeValue("a");
        _assetId = element.getIntAttribute("xa");
        _modelId = element.getIntAttribute("xm");
        _taskId = element.getIntAttribute("xt");
        _taskName = element.getAttributeValue("t");
        _dispositionId = element.getIntAttribute("xd");
        _groupId = element.getIntAttribute("g");
        _comment = element.getAttributeValue("c");
        _fakeAssets = element.getBoolAttribute("f");
    }
}
