/*
 * Base for list requests: filters write their attributes into the request, and on a response the
 * flags are read first, then the subclass hook, then the subclass parser builds the new item list.
 * handleResponse is final, so subclasses extend it only through handleCustomResponseAttributes and
 * parseChildren.
 */
package com.mibetro.common.messages;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOnlineListMessage<T extends OnlineListDataObject> extends BaseSingleMessage {
    private boolean _isSearchNeeded;
    private boolean _hasMoreItems;

    private List<MessageFilter> _filters = new ArrayList<MessageFilter>();

    private ArrayList<T> _list = new ArrayList<T>();

    private final String _tagName;

    public BaseOnlineListMessage(String tagName) {
        _tagName = tagName;
    }

    public void addFilter(MessageFilter f) {
        _filters.add(f);
    }

    @Override
    public void fillRequest(XmlRequest r) {
        for (MessageFilter f : _filters) {
            f.toXml(getContext(), r);
        }
    }

    public ArrayList<T> getList() {
        return _list;
    }

    public final String getTagName() {
        return _tagName;
    }

    public void handleCustomResponseAttributes(XmlResponseElement e) {
    }

    public final void handleResponse(XmlResponseElement xml) {
        super.handleResponse(xml);
        // A response with "r0" set counts both as needing a search and as having more items; "s"
        // alone only asks for a search.
        _isSearchNeeded = xml.getBoolAttribute("s", false) || xml.getBoolAttribute("r0", false);
        _hasMoreItems = xml.getBoolAttribute("r0", false);
        handleCustomResponseAttributes(xml);
        // Assigns a new list object, so a list obtained from getList before the response still
        // holds the old items.
        _list = parseChildren(xml);
    }

    public boolean isHasMoreItems() {
        return _hasMoreItems;
    }

    public boolean isSearchNeeded() {
        return _isSearchNeeded;
    }

    public abstract ArrayList<T> parseChildren(XmlResponseElement xml);

    /**
     * Replaces the filter list itself, so later addFilter calls add to the list passed in here.
     */
    public void setFilters(List<MessageFilter> filters) {
        _filters = filters;
    }
}
