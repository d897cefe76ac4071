/*
 * Formats log messages with a level letter, a fixed tag and a millisecond timestamp, and passes
 * each finished line to Logs.RecordLog. Log(String) also echoes the message to standard output
 * before recording it at info level. LogException turns a stack trace into text and records it at
 * error level. The two-argument Log is synchronized, which also serializes every use of the shared
 * formatter.
 */
package com.welvedor.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LOG {

	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized method.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	public static final int LOG_I = 0;
	public static final int LOG_W = 1;
	public static final int LOG_E = 2;
	public static final int LOG_D = 3;
	public static final int LOG_V = 4;
	public static final String TAG = "AndroidCtrl";

	public static void Log(String msg) {
		if (msg == null)
			return;
		System.out.println(msg);
		LOG.Log(LOG.LOG_I, msg);
	}

	public static void LogException(Exception e) {
		if (e != null) {

			StringWriter sw = new StringWriter();
			// The stack trace is written into a string buffer so that it can be recorded as one
			// message.
			e.printStackTrace(new PrintWriter(sw, true));
			String strexception = sw.toString();
			LOG.Log(LOG.LOG_E, strexception);
		}

	}

	public static synchronized void Log(int type, String msg) {
		if (msg == null)
			return;

		Calendar calendar = Calendar.getInstance();
		String result = sdf.format(calendar.getTime()) + ":";

		switch (type) {
		case LOG.LOG_I:
			Logs.RecordLog("[I/" + LOG.TAG + "(" + result + ")" + ":]" + msg
					+ "\r\n");
			break;
		case LOG.LOG_W:
			Logs.RecordLog("[W/" + LOG.TAG + "(" + result + ")" + ":]" + msg
					+ "\r\n");
			break;
		case LOG.LOG_E:
			Logs.RecordLog("[E/" + LOG.TAG + "(" + result + ")" + ":]" + msg
					+ "\r\n");
			break;
		case LOG.LOG_D:
			Logs.RecordLog("[D/" + LOG.TAG + "(" + result + ")" + ":]" + msg
					+ "\r\n");
			break;
		case LOG.LOG_V:
			Logs.RecordLog("[V/" + LOG.TAG + "(" + result + ")" + ":]" + msg
					+ "\r\n");
			break;
		// Level codes outside 0 to 4 are silently dropped.
		default:
			break;
		}
	}

}
