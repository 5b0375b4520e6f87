/*
 * Shows the full text of a work-order note. The DataSource loads the work order and looks up the
 * note. If the note is marked truncated, it sends DownloadFullNoteTextMessage online. That
 * message's response handler stores the complete text on the note, clears the truncated flag and
 * saves it, and the loader then keeps that updated note. onFillUI sets the title from the work
 * order number and shows the text.
 */
package com.mibetro.ui.wo.notes;

import android.content.Intent;
import android.widget.TextView;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.devbrand.R;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WONote;
import com.mibetro.wo.WorkOrder;

public class WOTextNoteDetailsActivity extends ActivityWithDataSource<WOTextNoteDetailsActivity.DataSource> {

	private TextView _textView;

	@Override
	public void createUI() {
		setContentView(R.layout.wo_text_note_details);
		_textView = (TextView) findViewById(R.id.wo_note_text);
	}

	@Override
	public void onFillUI() {
		super.onFillUI();
		// With work order number 1042, the title reads "1042 Text Note".
		setTitle(getDataSource().getWorkOrder().getNumber() + " Text Note");
		_textView.setText(getDataSource().getNoteText());
	}

	@Override
	public DataSource createDataSource(Intent intent) {
		StorageId woId = (StorageId) intent.getSerializableExtra("storageWoId");
		StorageId noteId = (StorageId) intent.getSerializableExtra("noteId");
		return new DataSource(woId, noteId);
	}

	/**
	 * Asks the server for a note's complete text. Both the request and the response look up the
	 * note by its storage id through getContext(), so the request carries the note's server id.
	 */
	public static class DownloadFullNoteTextMessage extends BaseSingleMessage {
		private final StorageId _noteId;
		private WONote _updatedNote;

		public DownloadFullNoteTextMessage(StorageId noteId) {
			_noteId = noteId;
		}

		@Override
		public void fillRequest(XmlRequest req) {
			req.attribute("id", getContext().getWorkOrderManager().getWoNoteByStorageId(_noteId).getServerId());
		}

		@Override
		public String getTagName() {
			// This uses the same tag as the picture chunk request, but the request carries only
			// the id, with no byte range.
			return "nf";
		}

		/**
		 * Null until handleResponse has run.
		 */
		public WONote getUpdatedNote() {
			return _updatedNote;
		}

		@Override
		public void handleResponse(XmlResponseElement elm) {
			// Attribute "n" holds the full text. Saving with truncated set to false means later
			// loads read the stored note without downloading again.
			_updatedNote = getContext().getWorkOrderManager().getWoNoteByStorageId(_noteId);
			String text = elm.getAttributeValue("n");
			_updatedNote.setNoteText(text);
			_updatedNote.setTruncated(false);
			getContext().getWorkOrderManager().updateWoNote(_updatedNote);
		}
	}

	public static class DataSource extends AbstractDataSource {
		/**
		 * The wrapped WODataSource is parceled whole, so it keeps its own state across a restore.
		 * _woNote is not parceled and is set only by loadDataImpl, so getNoteText needs a
		 * completed load.
		 */
		private final WODataSource _woDataSource;
		private final StorageId _noteId;
		private WONote _woNote;

		public DataSource(StorageId woId, StorageId noteId) {
			super(PersistIsLoadedState.ReLoadAfterRestore);
			_woDataSource = new WODataSource(woId);
			_noteId = noteId;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them.
		 */
		private DataSource(ParcelReader reader) {
			super(reader);
			_woDataSource = (WODataSource) reader.readMibetroParcelable();
			_noteId = (StorageId) reader.readSerializable();
		}

		public String getNoteText() {
			return _woNote.getNoteText();
		}

		public WorkOrder getWorkOrder() {
			return _woDataSource.getWorkOrder();
		}

		@Override
		public void loadDataImpl(boolean fromCache, DataSourceLoadingContext context) throws Exception {
			_woDataSource.loadData(fromCache, context);

			_woNote = context.getWorkOrderManager().getWoNoteByStorageId(_noteId);
			if (_woNote.isTruncated()) {
				DownloadFullNoteTextMessage downloadMessage = new DownloadFullNoteTextMessage(_noteId);
				context.sendMessageOnline(downloadMessage);

				// The note fetched earlier is replaced by the copy updated from the response.
				_woNote = downloadMessage.getUpdatedNote();
			}
		}

		@Override
		public void writeToParcel(ParcelWriter writer) {
			super.writeToParcel(writer);
			writer.writeMibetroParcelable(_woDataSource);
			writer.writeSerializable(_noteId);
		}
	}
}
