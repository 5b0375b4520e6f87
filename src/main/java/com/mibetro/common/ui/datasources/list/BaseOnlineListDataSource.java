/*
 * Keeps a server-backed list that loads page by page. Each request is a fresh message carrying the
 * permanent filters, the UI filters and a pagination filter built from how many items the server
 * has returned so far. A full load clears the records and the offset and fetches the first page,
 * while loadMoreData fetches the next page on top of what is already held. Each response is merged
 * by onHandleResponse, which appends only records not already present and updates the offset, the
 * search flags and the has-more flag. All of this state goes into a parcel and comes back out in
 * one fixed order.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.Log;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.queue.MessageSender;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseOnlineListDataSource<T extends OnlineListDataObject, MessageT extends BaseOnlineListMessage<T>>
        extends AbstractDataSource
        implements SearchOnlineListDataSource<T> {
    /**
     * getRecords hands out this same list object and resetPaging clears it in place, so callers
     * holding it see reloads; it is replaced only when restoring from a parcel.
     */
    private List<T> _records = new ArrayList<>();
    /**
     * Both filter lists start as immutable empty lists, and the setters store the caller's list by
     * reference without copying it.
     */
    private List<MessageFilter> _permanentFilters = Collections.emptyList();
    private List<MessageFilter> _uiFilters = Collections.emptyList();
    /**
     * Once any response asks for a search this stays true until clearNeedsSearch is called, while
     * _lastNeedsSearch mirrors only the latest response.
     */
    private boolean _needsSearch = false;
    private boolean _lastNeedsSearch = false;
    private boolean _hasMore = false;
    private int _pageSize = 30;
    /**
     * Offset into the server's result, counted from raw page sizes rather than from _records, so
     * it can exceed the record count when pages overlap.
     */
    private int _numberOfLoadedItems = 0;


    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public BaseOnlineListDataSource() {
        super(PersistIsLoadedState.PersistState);
    }

    //---------------------------------------------------------------------------
    //	Properties
    //---------------------------------------------------------------------------
    public abstract MessageT createMessage();

    /**
     * Builds a new list for every request, filled through the overridable fillMessageFilters, so
     * the stored filter lists are not handed to the message.
     */
    private List<MessageFilter> createMessageFilters() {
        ArrayList<MessageFilter> messageFilters = new ArrayList<>();
        fillMessageFilters(messageFilters);
        return messageFilters;
    }

    private void resetPaging() {
        _numberOfLoadedItems = 0;
        _records.clear();
    }

    public final void clearNeedsSearch() {
        _needsSearch = false;
    }

    /**
     * Permanent filters go first, then UI filters; subclasses can override this to add more, and
     * loadOnlineList appends the pagination filter after whatever lands here.
     */
    public void fillMessageFilters(ArrayList<MessageFilter> messageFilters) {
        messageFilters.addAll(_permanentFilters);
        messageFilters.addAll(_uiFilters);
    }

    public final List<T> getRecords() {
        return _records;
    }

    @Override
    public boolean hasMoreItems() {
        return _hasMore;
    }

    public final boolean isLastNeedsSearch() {
        return _lastNeedsSearch;
    }

    public final boolean isNeedsSearch() {
        return _needsSearch;
    }

    /**
     * A load or a reload starts from offset zero with an empty list and then fetches the first
     * page; the loading context is passed on as the message sender.
     */
    public void loadDataImpl(boolean reload, DataSourceLoadingContext context) throws Exception {
        resetPaging();
        loadOnlineList(context);
    }

    @Override
    public final void loadMoreData(BaseContext context, MessageSender messageSender) throws Exception {
        // Unlike loadDataImpl, this keeps the current records and offset, so the request asks for
        // the page after the items already returned; the finally block clears the in-progress flag
        // whether the request succeeds or throws.
        setInProgress(true);
        try {
            loadOnlineList(messageSender);
        } catch (Exception e) {
            Log.d(TAG, "Loading more for DataSource " + this + " failed with error.", e);
            throw e;
        } finally {
            setInProgress(false);
        }
    }

    /**
     * Sends synchronously and then reads the response from the same message object, so
     * sendMessageOnline must have filled the message before it returns; if the send throws, the
     * merge is skipped and the state is left as it was.
     */
    public void loadOnlineList(MessageSender messageSender) throws Exception {
        final MessageT message = createMessage();
        message.setFilters(createMessageFilters());
        message.addFilter(new PaginationFilter(_numberOfLoadedItems, _pageSize));
        messageSender.sendMessageOnline(message);
        onHandleResponse(message);
    }

    public void onHandleResponse(MessageT message) {
        ArrayList<T> newList = new ArrayList<>(message.getList());
        // Drops incoming records equal to ones already held: with 30 held and a next page of 30 in
        // which 2 repeat, 28 are appended.
        newList.removeAll(_records);
        _records.addAll(newList);
        // Counts the raw page size, duplicates included, so in the example above the offset goes
        // from 30 to 60 while 58 records are held, which keeps the next request aligned with the
        // server.
        _numberOfLoadedItems += message.getList().size();
        _needsSearch |= message.isSearchNeeded();
        _lastNeedsSearch = message.isSearchNeeded();
        // Replaced, not accumulated: only the latest page decides whether more items exist.
        _hasMore = message.isHasMoreItems();
    }

    public final void setPermanentFilters(List<MessageFilter> filters) {
        _permanentFilters = filters;
    }

    public final void setUiFilters(List<MessageFilter> filters) {
        _uiFilters = filters;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        // Field order here must match the ParcelReader constructor exactly; the filter lists are
        // copied into new ArrayLists before writing.
        writer.writeTypedList(_records);
        writer.writeTypedList(new ArrayList<>(_permanentFilters));
        writer.writeTypedList(new ArrayList<>(_uiFilters));
        writer.writeBool(_needsSearch);
        writer.writeBool(_lastNeedsSearch);
        writer.writeBool(_hasMore);
        writer.writeInt(_pageSize);
        writer.writeInt(_numberOfLoadedItems);
    }

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    public BaseOnlineListDataSource(ParcelReader reader) {
        super(reader);
        _records = reader.readTypedList();
        _permanentFilters = reader.readTypedList();
        _uiFilters = reader.readTypedList();
        _needsSearch = reader.readBool();
        _lastNeedsSearch = reader.readBool();
        _hasMore = reader.readBool();
        _pageSize = reader.readInt();
        _numberOfLoadedItems = reader.readInt();
    }
//---------------------------------------------------------------------------
//	Inner  Classes
//---------------------------------------------------------------------------

    public static class PaginationFilter
            implements MessageFilter {
        //---------------------------------------------------------------------------
        //	Fields
        //---------------------------------------------------------------------------

        private int _startIndex;
        private int _pageSize;

        //---------------------------------------------------------------------------
        //	Constructors
        //---------------------------------------------------------------------------
        public PaginationFilter(int startIndex, int pageSize) {
            _startIndex = startIndex;
            _pageSize = pageSize;
        }

        @Override
        public void toXml(BaseContext context, XmlRequest msg) {
            // Turns the zero-based offset into a one-based inclusive range: a start of 30 with a
            // page size of 30 sends r1 = 31 and r2 = 60.
            msg.attribute("r1", (_startIndex + 1));
            msg.attribute("r2", (_startIndex + _pageSize));
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            // Start index and then page size, in the order the reader constructor below reads
            // them.
            writer.writeInt(_startIndex);
            writer.writeInt(_pageSize);
        }

        //---------------------------------------------------------------------------
        //	Parcelable
        //---------------------------------------------------------------------------
        public PaginationFilter(ParcelReader reader) {
            _startIndex = reader.readInt();
            _pageSize = reader.readInt();
        }

    }
}
