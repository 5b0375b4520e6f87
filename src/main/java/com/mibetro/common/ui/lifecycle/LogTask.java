/*
 * Builds a zip of diagnostic logs in the background and then offers it for sending from the UI.
 * makeBackgroundJob closes the app's own logging and writes one entry with device info plus a
 * logcat dump, then one entry per app log file, into a timestamped zip under the app's internal
 * Logs directory. Logging is reopened afterwards, and the zip is returned as a FileProvider
 * content URI. handleResult passes that URI, with the email, subject and body resolved in the
 * constructor, to a parcelable UI action that opens the send chooser.
 */
package com.mibetro.common.ui.lifecycle;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.ParcelableDelegatedUIAction;
import com.mibetro.common.ui.helpers.ExternalActivityStartHelper;
import com.mibetro.common.utils.ZipCompressor;
import com.mibetro.devbrand.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogTask<ActivityT extends BaseActivity> extends MibetroAsyncTask<ActivityT, Uri> {
	private static final String TAG = "LogTask";

	private final String _logcatFileName;
	private final String _logEmail;
	private final String _logSubject;
	private final String _logBody;

	private static final int BUFFER_SIZE = 8024;

	/**
	 * Returns the "Logs" folder inside the app's internal files directory, creating it with a
	 * single mkdir the first time it is missing.
	 */
	public static File getLogDirectory(Context context) {
		File logDir = new File(context.getFilesDir(), "Logs");
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		return logDir;
	}

	/**
	 * Resolves all text from resources up front, so the background job and result handler need no
	 * context for it; the subject is formatted with the app name and build version.
	 */
	public LogTask(Context context) {
		super("Getting log file");
		_logcatFileName = context.getString(R.string.send_log_file_name);
		_logEmail = context.getString(R.string.send_log_email);
		String appName = context.getString(R.string.app_name);
		_logSubject = context.getString(R.string.send_log_subject, appName, Tools.getBuildVersion(context));
		_logBody = context.getString(R.string.send_log_body);
	}

	@Override
	public void handleResult(Uri uri, ActivityT activity) {
		// Wraps the result in a parcelable UI action rather than calling the helper directly, so
		// the action carries everything it needs to show the chooser.
		new ShowSendIntentChooser(_logEmail, _logSubject, _logBody, uri).showUI(activity);
	}

	@Override
	public Uri makeBackgroundJob() throws Exception {
		File logDir = getLogDirectory(getAndroidContext());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		String dateTime = sdf.format(new Date());
		// Only the first character of the build version is used, so a version of "5.2" gives a
		// name like "logs_5_<yyyyMMdd_HHmmss>.zip".
		String name = "logs_"+ Tools.getBuildVersion(getAndroidContext()).substring(0, 1)+"_"+dateTime+".zip";
		File zipFile = new File(logDir, name);
		String newLine = System.getProperty("line.separator");
		long t0 = System.currentTimeMillis();
		Log.w(TAG, "Creating compressed log file: "+zipFile);
		// Logging stays closed while its files are read, and Log.init reopens it at the end, also
		// when an exception is thrown.
		Log.close();
		ZipCompressor compressor = null;
		Process process = null;
		try {
			try {
				compressor = new ZipCompressor(zipFile);
				// "logcat -d" dumps the current buffer and exits, so the read loop below ends at
				// end of stream instead of blocking.
				process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
				// The first entry holds two device info blocks, each followed by a line separator,
				// then the raw logcat bytes.
				compressor.startEntry(_logcatFileName);
				compressor.write(Tools.getDeviceInfo());
				compressor.write(newLine);
				compressor.write(Tools.getDeviceInfoForServerLog(getAndroidContext()));
				compressor.write(newLine);
				{
					byte[] buf = new byte[BUFFER_SIZE];
					InputStream in = null;
					try {
						in = new BufferedInputStream(process.getInputStream(), BUFFER_SIZE);
						int size;
						while ((size = in.read(buf, 0, buf.length)) != -1)
							compressor.write(buf, 0, size);
						// Closing here and nulling the reference stops the finally block from
						// closing it twice; the finally still closes the stream if reading or
						// writing throws.
						Tools.closeSafe(in);
						in = null;
					} finally { Tools.closeSafe(in); }
				}
				compressor.closeEntry();
				// Each log file becomes its own entry named after the file, read line by line as
				// UTF-8 and rewritten with the platform line separator.
				File[] logFiles = Log.getAllLogFiles().toArray(new File[0]);
				for (File file : logFiles) {
					compressor.startEntry(file.getName());
					BufferedReader bufferedReader = null;
					try {
						bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),  "UTF-8"));
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							compressor.write(line);
							compressor.write(newLine);
						}
					} catch (IOException e) {
						// Read errors on a log file are logged and ignored.
						Log.e(TAG, "Ignoring bad padding exception", e);
					} finally { Tools.closeSafe(bufferedReader); }
					// The entry is closed outside the try, so a file that fails partway still ends
					// its entry and the loop moves on to the next file.
					compressor.closeEntry();
				}
				compressor.finish();
			} finally {
				// Runs on success and failure alike, closing the zip and destroying the logcat
				// process if it was started.
				Tools.closeSafe(compressor);
				if (process != null) {
					process.destroy();
				}
			}
		} catch (IOException e) {
			// Only IOException is wrapped; any other exception propagates unchanged, and the outer
			// finally still reinitialises logging.
			throw new RuntimeException(e);
		} finally {
			Log.init(getContext());
		}
		Log.i(TAG, "Compressed logs in " + (System.currentTimeMillis() - t0) +" ms");
		// The authority must match a FileProvider declared by the app whose paths cover the Logs
		// directory, or getUriForFile throws.
		return FileProvider.getUriForFile(getAndroidContext(), "com.mibetro.worktrack.fileprovider", zipFile);
	}

	/**
	 * Holds the send parameters and the zip URI so the chooser can be shown on whichever activity
	 * receives the action.
	 */
	public static class ShowSendIntentChooser implements ParcelableDelegatedUIAction<BaseActivity> {
		private final String _logEmail;
		private final String _logSubject;
		private final String _logBody;
		private final Uri _uri;

		public ShowSendIntentChooser(String logEmail, String logSubject, String logBody, Uri uri) {
			_logEmail = logEmail;
			_logSubject = logSubject;
			_logBody = logBody;
			_uri = uri;
		}

		@Override
		public void showUI(BaseActivity activity) {
			ExternalActivityStartHelper.sendLog(activity, _logEmail, _logSubject, _logBody, _uri, "Send log...");
		}

		@Override
		public void writeToParcel(ParcelWriter out) {
			out.writeString(_logEmail);
			out.writeString(_logSubject);
			out.writeString(_logBody);
			out.writeParcelable(_uri, 0);
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; changing one order
		 * without the other mixes up the values.
		 */
		private ShowSendIntentChooser(ParcelReader in) {
			_logEmail = in.readString();
			_logSubject = in.readString();
			_logBody = in.readString();
			_uri = (Uri) in.readParcelable();
		}
	}
}
