/*
 * Writes timestamped lines to a text file in the app's external cache directory, reaching that
 * directory through the Context held by ServiceBroker's static instance. log appends one line per
 * call and does nothing when the broker, its Context or the cache directory is absent. rotateLogs
 * keeps the file bounded by moving it aside once it passes 10 MiB. log does not check the size
 * itself, so rotation happens only when rotateLogs is called.
 */
package com.sytatec.au.foundation.tool;

import android.content.Context;

import com.sytatec.au.foundation.service.ServiceBroker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends debug log lines to a file in the external cache directory and rotates it when it grows too large.
 * 
 * 
 */

public class FileLogger {

	private static final String LOG_FILE = "logIncomingDebug.txt";
	private static final String ROTATED_LOG_FILE = "logIncomingDebug1.txt";
	/**
	 * 10 * 1024 * 1024 is 10,485,760 bytes.
	 */
	private static final int MAX_LOG_FILE_SIZE_BYTES = 10 * 1024 * 1024;
	
	public static void rotateLogs() {
		ServiceBroker serviceBroker = ServiceBroker.getInstance();
		if (serviceBroker != null) {
			Context applicationContext = serviceBroker.getApplicationContext();
			if (applicationContext != null) {
				File externalCacheDir = applicationContext.getExternalCacheDir();
				if (externalCacheDir != null) {
					File logFile = new File(externalCacheDir, LOG_FILE);
					// A missing file reports length 0, so no rotation happens.
					long length = logFile.length();
					if (length > MAX_LOG_FILE_SIZE_BYTES) {
						File rotatedLogFile = new File(externalCacheDir, ROTATED_LOG_FILE);
						// The older backup is deleted first so the rename has room, leaving at
						// most the current file and one backup.
						rotatedLogFile.delete();
						logFile.renameTo(rotatedLogFile);
					}
				}
			}
		}
	}
	public static void log(String className, String msg, Exception e) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date resultdate = new Date();
			String dateString = sdf.format(resultdate);
			// For class Sync, message done and an exception whose message is timeout, the line
			// reads "<timestamp>\tSync\tdone\ttimeout".
			msg = dateString + "\t" + className + "\t" + msg;
			if (e != null) {
				msg += "\t" + e.getMessage();
			}
			ServiceBroker serviceBroker = ServiceBroker.getInstance();
			if (serviceBroker != null) {
				Context applicationContext = serviceBroker.getApplicationContext();
				if (applicationContext != null) {
					File externalCacheDir = applicationContext.getExternalCacheDir();
					if (externalCacheDir != null) {
						File logFile = new File(externalCacheDir, LOG_FILE);
						// FileWriter is opened in append mode, so each call adds one line, and the
						// file is reopened and closed every time.
						PrintWriter out = new PrintWriter(new BufferedWriter(
								new FileWriter(logFile, true)));
						out.println(msg);
						out.close();
					}
				}
			}
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}
}
