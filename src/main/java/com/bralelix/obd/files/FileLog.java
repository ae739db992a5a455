/*
 * Keeps an append-only text log per day on external storage. Both methods rebuild today's path on
 * every call, so lines written after midnight go to the next day's file. Each method locks on the
 * class, so lines from threads in this process never interleave. Every error, including missing
 * storage, is swallowed.
 */
package com.bralelix.obd.files;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily trace of the services: one file "obdlog_yyyyMMdd.txt" a day in the folder that
 * ListLogsActivity lists and sends. Writing never throws: a log that can't be written is lost.
 */
public class FileLog {

	public static File getLogDir() {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.bralelix.obd/files/");
	}

	private static File getTodayFile() {
		// The day comes from the device's default time zone.
		return new File(getLogDir(), "obdlog_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt");
	}

	/**
	 * Makes sure today's log file exists.
	 */
	public static synchronized void openFile() {
		try {
			File f = getTodayFile();
			// Creates any missing folders; createNewFile leaves an existing file alone.
			f.getParentFile().mkdirs();
			f.createNewFile();
		} catch (Exception e) {
			// the log is best effort
		}
	}

	/**
	 * Appends one timestamped line to today's log file.
	 */
	public static synchronized void writeFile(String text) {
		try {
			File f = getTodayFile();
			f.getParentFile().mkdirs();
			// Append mode keeps the earlier lines; the finally block closes the file even if the
			// write fails.
			FileWriter w = new FileWriter(f, true);
			try {
				w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text + "\n");
			} finally {
				w.close();
			}
		} catch (Exception e) {
			// the log is best effort
		}
	}
}
