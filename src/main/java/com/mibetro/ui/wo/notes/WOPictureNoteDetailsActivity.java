/*
 * Shows the picture attached to a work-order note, first downloading its bytes from the server in
 * chunks when no local copy exists. The DataSource loads the work order to learn its number. If
 * the stored note has no binary, it sends one DownloadNoteChunkMessage after another, passing each
 * the buffer from the previous one, until the byte count reaches the total length the server
 * reports, and then saves the bytes on the note. onFillUI then builds the title and decodes the
 * bytes into a bitmap. Any earlier bitmap is recycled first, and onPause recycles the current one
 * too.
 */
package com.mibetro.ui.wo.notes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mibetro.common.Log;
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
import com.mibetro.common.utils.tools.ImageTools;
import com.mibetro.devbrand.R;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WONote;

public class WOPictureNoteDetailsActivity extends ActivityWithDataSource<WOPictureNoteDetailsActivity.DataSource> {

	private ImageView _imageView;
	private Bitmap _bitmap;

	/**
	 * The ImageView is cleared before recycle so it never draws a recycled bitmap. Nulling the
	 * field makes a second call a no-op.
	 */
	private void recycleBitmap() {
		if (_bitmap != null && !_bitmap.isRecycled()) {
			_imageView.setImageBitmap(null);
			_bitmap.recycle();
			_bitmap = null;
			System.gc();
		}
	}

	@Override
	public void createUI() {
		setContentView(R.layout.wo_note_details);
		_imageView = (ImageView) findViewById(R.id.wo_note_picture);
	}

	@Override
	public void onPause() {
		// The memory logs around the recycle show how much the decoded picture frees while the
		// screen is paused.
		Log.logMemory(TAG, "Before image recycle");
		recycleBitmap();
		Log.logMemory(TAG, "After image recycle");
		super.onPause();
	}

	@Override
	public DataSource createDataSource(Intent intent) {
		// A missing extra gives null, which then reaches the data source as a null id.
		StorageId woId = (StorageId) intent.getSerializableExtra("storageWoId");
		StorageId noteId = (StorageId) intent.getSerializableExtra("noteId");
		return new DataSource(woId, noteId);
	}

	@Override
	public void onFillUI(DataSource dataSource) {
		super.onFillUI(dataSource);
		// The note is read again from the work order manager, so it carries the binary that
		// loadDataImpl saved.
		WONote note = getContext().getWorkOrderManager().getWoNoteByStorageId(dataSource.getNoteId());
		String title;
		// This avoids repeating the number. With number "1042", the text "1042 roof" stays as it
		// is, while "roof" becomes "1042: roof".
		if (note.getNoteText().contains(getDataSource().getWoNumber())) {
			title = note.getNoteText();
		} else {
			title = getDataSource().getWoNumber() + ": " + note.getNoteText();
		}
		setTitle(title);

		recycleBitmap();
		// The decoder gets the raw bytes and the display width in pixels.
		_bitmap = ImageTools.getBitmapFromByteArray(note.getBinary(),
				getWindowManager().getDefaultDisplay().getWidth());
		_imageView.setImageBitmap(_bitmap);
	}

	/**
	 * Requests one byte range of a note's binary. The caller passes the buffer from the previous
	 * chunk (null for the first) and its offset. After the exchange, getFullData returns that
	 * buffer with this chunk copied in; the buffer is created on the first response.
	 */
	public static class DownloadNoteChunkMessage extends BaseSingleMessage {
		private byte[] _fullData;
		private byte[] _chunkData;
		private final int _startPosition;
		/**
		 * 65,536 bytes are asked for per request.
		 */
		private static final int CHUNK_SIZE = 1024 * 64;
		private final WONote _note;

		public DownloadNoteChunkMessage(WONote note, byte[] fullData,
				int startPosition) {
			_note = note;
			_startPosition = startPosition;
			_fullData = fullData;
		}

		@Override
		public void fillRequest(XmlRequest req) {
			req.attribute("id", _note.getServerId());
			// r1 and r2 form an inclusive range. Start 0 asks for 0..65535, and start 65536 asks
			// for 65536..131071.
			req.attribute("r1", _startPosition);
			req.attribute("r2", _startPosition + CHUNK_SIZE - 1);
			req.setBinary(new byte[0]);
		}

		@Override
		public String getTagName() {
			return "nf";
		}

		@Override
		public void handleResponse(XmlResponseElement elm) {
			super.handleResponse(elm);
			// "t" is the total length. It must be non-negative and, after the first chunk, must
			// equal the buffer length so that every chunk belongs to the same picture.
			int fullLength = elm.getIntAttribute("t");
			if (fullLength < 0 || (_fullData != null && fullLength != _fullData.length)) {
				throw new IllegalStateException("Unexpected note length: " + fullLength);
			}
			// A chunk must exist, be no larger than CHUNK_SIZE and not run past the end. It may be
			// empty only when the offset has already reached the end. With a total of 100,000 and
			// a start of 65,536, at most 34,464 bytes are accepted.
			if (_chunkData == null || _chunkData.length > CHUNK_SIZE
					|| _chunkData.length > fullLength - _startPosition
					|| (_chunkData.length == 0 && _startPosition < fullLength)) {
				throw new IllegalStateException("Unexpected note chunk at position " + _startPosition);
			}
			// The buffer is allocated once. Later messages get it through the constructor, and
			// each writes into it at its own offset.
			if (_fullData == null) {
				_fullData = new byte[fullLength];
				Log.i("FULL LENGTH", "" + fullLength);
			}
			Log.i("CHUNK LENGTH", "" + _chunkData.length);
			System.arraycopy(_chunkData, 0, _fullData, _startPosition, _chunkData.length);
		}

		@Override
		public void setBinaryResponse(byte[] binary) {
			super.setBinaryResponse(binary);
			_chunkData = binary;
		}

		public byte[] getFullData() {
			return _fullData;
		}

		/**
		 * Valid only after a response. The loader adds it to the next start position.
		 */
		public int getChunkLength() {
			return _chunkData.length;
		}
	}


	/**
	 * Holds the work order id, the note id and the work order number found while loading. They are
	 * parceled in that order, with the number in the middle.
	 */
	public static class DataSource extends AbstractDataSource {
		public StorageId getNoteId() {
			return _noteId;
		}

		public StorageId getWoId() {
			return _woId;
		}

		public String getWoNumber() {
			return _woNumber;
		}

		private StorageId _woId;
		private String _woNumber;
		private StorageId _noteId;

		public DataSource(StorageId woId, StorageId noteId) {
			super(PersistIsLoadedState.ReLoadAfterRestore);
			_woId = woId;
			_noteId = noteId;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them.
		 */
		private DataSource(ParcelReader reader) {
			super(reader);
			_woId = (StorageId) reader.readSerializable();
			_woNumber = reader.readString();
			_noteId = (StorageId) reader.readSerializable();
		}

		@Override
		public void loadDataImpl(boolean fromCache, DataSourceLoadingContext context) throws Exception {
			// The work order is loaded only so its number can be used for the title.
			WODataSource woDataSource = new WODataSource(_woId);
			woDataSource.loadData(fromCache, context);
			_woNumber = woDataSource.getWorkOrder().getNumber();

			WONote note = context.getWorkOrderManager().getWoNoteByStorageId(_noteId);

			// The download runs only while the note has no stored binary. Once the bytes are
			// saved, later loads skip it.
			if (note.getBinary() == null) {
				// Download the picture chunk by chunk until the full length reported by the server is reached
				byte[] fullData = null;
				int startPosition = 0;
				// The do-while sends at least one request, which is how the total length is
				// learned. For a total of 150,000, the chunks are 65,536, 65,536 and 18,928, the
				// offset moves 65,536 → 131,072 → 150,000, and the loop stops. A total of 0 ends
				// after one empty chunk.
				do {
					DownloadNoteChunkMessage downloadMessage = new DownloadNoteChunkMessage(note, fullData, startPosition);
					context.sendMessageOnline(downloadMessage);
					fullData = downloadMessage.getFullData();
					startPosition += downloadMessage.getChunkLength();
				} while (startPosition < fullData.length);

				// The bytes are saved on the note so onFillUI and later loads find them locally.
				note.setBinary(fullData);
				context.getWorkOrderManager().updateWoNote(note);
			}
		}

		@Override
		public void writeToParcel(ParcelWriter writer) {
			// The write order must match the private ParcelReader constructor.
			super.writeToParcel(writer);
			writer.writeSerializable(_woId);
			writer.writeString(_woNumber);
			writer.writeSerializable(_noteId);
		}
	}
}
