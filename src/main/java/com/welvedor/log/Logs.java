/*
 * Appends each entry as UTF-8, opening and closing the log file on every call.
 */
package com.welvedor.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Appends LOG's entries to AndroidCtrl.log in the working directory. The lock keeps entries
 * from the refresh timer, the device thread and the window from interleaving.
 */
public class Logs {

	public static final String LOG_FILE = "AndroidCtrl.log";

	/**
	 * Writes the entry exactly as given, with no line end added; a failed write is only reported
	 * on standard error and never thrown to the caller.
	 */
	public static synchronized void RecordLog(String entry) {
		try (OutputStream out = new FileOutputStream(LOG_FILE, true)) {
			out.write(entry.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("cannot write " + LOG_FILE + ": " + e.getMessage());
		}
	}
}
