/*
 * Holds one static log file and a verbose flag shared by all callers. i and e always try the file
 * and reach Android's log only while verbose is on. open must come before any file output, and
 * close ends it. File access goes through class-synchronized methods, so several threads can log
 * at once.
 */
package com.zallatia.usbhid.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: lines go to a text file while one is open, and to Android's log while verbose
 * is on. Called from the SDK's reader threads too, hence synchronized.
 */
public final class SDKLog {

	private static PrintWriter logFile = null;
	private static boolean verbose = false;

	private SDKLog() {}

	/**
	 * Starts a new text file in dir named prefix, date and time, ".txt".
	 */
	public static synchronized void open(File dir, String prefix){
		// Closing first means a second open never leaves the earlier writer open; each open starts
		// a file named by the current second, appending if that name exists.
		close();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		try {
			// Autoflush is on, so every println reaches the file at once; if opening fails,
			// logFile stays null from close() and later lines are skipped.
			logFile = new PrintWriter(new FileWriter(new File(dir, prefix + time + ".txt"), true), true);
		} catch (IOException e) {
			Log.e("SDKLog", "Cannot open log file in " + dir + ": " + e);
		}
	}

	public static synchronized void close(){
		if(logFile != null){
			logFile.close();
			logFile = null;
		}
	}

	public static synchronized void setEnableVerbose(boolean enable){
		verbose = enable;
	}

	/**
	 * Deletes the files in dir whose names start with prefix.
	 * @return how many were deleted.
	 */
	public static synchronized int deleteLogs(File dir, String prefix){
		int count = 0;
		// listFiles gives null when dir is not a readable directory, hence 0; any file with the
		// prefix matches, not only ones this class wrote.
		File[] files = dir.listFiles();
		if(files == null)
			return 0;
		for(File f : files){
			if(f.getName().startsWith(prefix) && f.delete())
				count++;
		}
		return count;
	}

	public static void i(String tag, String msg){
		if(verbose)
			Log.i(tag, msg);
		write("I", tag, msg);
	}

	public static void e(String tag, String msg){
		if(verbose)
			Log.e(tag, msg);
		write("E", tag, msg);
	}

	private static synchronized void write(String level, String tag, String msg){
		if(logFile == null)
			return;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		logFile.println(time + " " + level + "/" + tag + ": " + msg);
	}
}
