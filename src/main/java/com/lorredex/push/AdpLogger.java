package com.lorredex.push;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;

/**
 * Mirrors each message to logcat and appends it to a per-process log file in the app's internal
 * files directory.
 */
public class AdpLogger {

	public static final String TAG = AdpLogger.class.getName();

	private static LogLevel currentLevel = LogLevel.INFO;

	public static FileHandler logger = null;

	private static final String processId = String.valueOf(android.os.Process.myPid());

	/**
	 * Built once when the class loads, so a later change to AdpPushClient.packageName does not
	 * rename the file; the pid keeps each process in its own file.
	 */
	private static String logFileName = AdpPushClient.packageName + "_"+ processId;

	// Is external storage writable
	static boolean storageReadable = false;
	static boolean storageWritable = false;
	/**
	 * Read once at class load, so addRecordToLog never sees later mount or unmount changes.
	 */
	static String storageState = Environment.getExternalStorageState();

	public static void setLogLevel(LogLevel level) {
		AdpLogger.currentLevel = level;
	}

	public static boolean isLoggable(String caller, int level) {
		return true;
	}

	public static void d(String caller, String Message) {
		// A message passes when the current level's androidLogLevel is at or below its priority;
		// with Log.INFO (4), d (3) and v (2) are dropped.
		if (AdpLogger.currentLevel.androidLogLevel <= Log.DEBUG) {
			Log.d(caller, Message);
			addRecordToLog(caller, "(CHABOK): " + Message);
		}
	}
	
	public static void i(String caller, String Message) {
		if (AdpLogger.currentLevel.androidLogLevel <= Log.INFO) {
			Log.i(caller, Message);
			addRecordToLog(caller, "(CHABOK): " + Message);
		}
	}

	public static void v(String caller, String Message) {
		if (AdpLogger.currentLevel.androidLogLevel <= Log.VERBOSE) {
			Log.v(caller, Message);
			addRecordToLog(caller, "(CHABOK): " + Message);
		}
	}

	public static void w(String caller, String Message) {
		if (AdpLogger.currentLevel.androidLogLevel <= Log.WARN) {
			Log.w(caller, "(CHABOK): " + Message);
			addRecordToLog(caller, Message);
		}
	}

	public static void e(String caller, String Message) {
		if (AdpLogger.currentLevel.androidLogLevel <= Log.ERROR) {
			Log.e(caller, "(CHABOK): " + Message);
			addRecordToLog(caller, "ERROR " + Message);
		}
	}

	public static void e(String caller, String Message, Throwable e) {
		if (AdpLogger.currentLevel.androidLogLevel <= Log.ERROR) {
			Log.e(caller, "(CHABOK): " + Message, e);
			addRecordToLog(caller, "ERROR " + Message);
		}
	}

	/*
	 * Checks whether external media is available and writable, and if it is,
	 * appends the record to the log file in the app's private files, which
	 * other apps cannot read.
	 */
	public static void addRecordToLog(String caller, String Message) {
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// We can read and write the media
			storageWritable = true;
			storageReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			// We can only read the media
			storageReadable = true;
			storageWritable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			storageWritable = false;
			storageReadable = false;
		}

		Context context = AdpPushClient.getContext();

		// Writing needs both a context and the mounted external state, even though the file itself
		// is under the internal getFilesDir().
		if (context != null && Environment.MEDIA_MOUNTED.equals(storageState)) { // We can read and
			// write the media
			File logDir = new File(context.getFilesDir(), ".adp");

			if (!logDir.exists())
				logDir.mkdirs();

			File file = new File(logDir, logFileName + ".log");

			// A failure here is ignored; FileWriter in append mode creates a missing file anyway.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {

				}
			}
			// Each record opens, appends and closes the file; try-with-resources closes it even
			// when the write throws.
			try (BufferedWriter buf = new BufferedWriter(
						new FileWriter(file, true))) {
				DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
				// The "\r\n" plus newLine() leaves a blank line between records.
				buf.write(sdf.format(new Date()) + " [" + caller + "]: "
						+ Message + "\r\n");
				buf.newLine();
				buf.flush();
			} catch (Exception e) {
			}
		}
	}

}
