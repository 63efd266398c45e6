// Stand-in for the maker's logging library (cannot be had): the SDK's logger. It writes to
// android.util.Log under the tag set by setLogTag and, once startFileLogging has been called, one
// line per entry to the log file ("<time> <level>/<tag> | <message>"), the message encrypted with
// LogEncoder while log encryption is on.
package com.zalrenex.maas360.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logger with a level (android.util.Log priorities; an entry is kept when its priority is
 * at least the level, so a level above Log.ERROR, like the agent's 1000, keeps nothing).
 */
public class Maas360Logger {

	/** Size past which the log file is moved to the rotated file. */
	static final long MAX_FILE_SIZE = 512 * 1024;

	private static volatile int sLogLevel = Log.INFO;
	private static volatile String sLogTag = "MaaS360SDK";
	private static String sFilePath;
	private static String sRotatedFilePath;
	private static final SimpleDateFormat TIME_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static void d(String tag, String... msgs) {
		log(Log.DEBUG, tag, null, msgs);
	}

	public static void d(String tag, Throwable t, String... msgs) {
		log(Log.DEBUG, tag, t, msgs);
	}

	public static void i(String tag, String... msgs) {
		log(Log.INFO, tag, null, msgs);
	}

	public static void i(String tag, Throwable t, String... msgs) {
		log(Log.INFO, tag, t, msgs);
	}

	public static void w(String tag, String... msgs) {
		log(Log.WARN, tag, null, msgs);
	}

	public static void w(String tag, Throwable t, String... msgs) {
		log(Log.WARN, tag, t, msgs);
	}

	public static void e(String tag, String... msgs) {
		log(Log.ERROR, tag, null, msgs);
	}

	public static void e(String tag, Throwable t, String... msgs) {
		log(Log.ERROR, tag, t, msgs);
	}

	public static int getLogLevel() {
		return sLogLevel;
	}

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	/** Sets the android.util.Log tag of all entries; the caller's tag goes into the message. */
	public static void setLogTag(String logTag) {
		if (logTag != null && !logTag.isEmpty()) {
			sLogTag = logTag;
		}
	}

	/**
	 * Starts writing entries to file; when it passes {@link #MAX_FILE_SIZE} it becomes
	 * rotatedFile (replacing the previous one). The upgrade and data log files belong to
	 * writers the SDK does not have; they are accepted and left alone.
	 */
	public static synchronized void startFileLogging(String file, String rotatedFile,
			String upgradeFile, String dataLogsFile) {
		sFilePath = file;
		sRotatedFilePath = rotatedFile;
	}

	private static void log(int priority, String tag, Throwable t, String... msgs) {
		if (priority < sLogLevel) {
			return;
		}
		StringBuilder message = new StringBuilder();
		if (msgs != null) {
			for (String msg : msgs) {
				message.append(msg);
			}
		}
		String text = message.toString();
		Log.println(priority, sLogTag, tag + ": " + text
				+ (t == null ? "" : '\n' + Log.getStackTraceString(t)));
		if (t != null) {
			text = text + (text.isEmpty() ? "" : " : ") + t;
		}
		writeToFile(priority, tag, text);
	}

	private static synchronized void writeToFile(int priority, String tag, String text) {
		if (sFilePath == null) {
			return;
		}
		try {
			String message = text.replace('\r', ' ').replace('\n', ' ');
			if (LogEncoder.sIsAppSupportingEncryption) {
				message = LogEncoder.encrypt(message);
			}
			String line = TIME_FORMAT.format(new Date()) + " " + levelName(priority) + "/" + tag
					+ " | " + message + "\n";
			File file = new File(sFilePath);
			if (file.length() > MAX_FILE_SIZE && sRotatedFilePath != null) {
				File rotated = new File(sRotatedFilePath);
				rotated.delete();
				file.renameTo(rotated);
			}
			try (OutputStream out = new FileOutputStream(file, true)) {
				out.write(line.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | java.security.GeneralSecurityException e) {
			Log.w(sLogTag, "Unable to write log file " + sFilePath, e);
		}
	}

	private static char levelName(int priority) {
		switch (priority) {
			case Log.VERBOSE:
				return 'V';
			case Log.DEBUG:
				return 'D';
			case Log.INFO:
				return 'I';
			case Log.WARN:
				return 'W';
			default:
				return 'E';
		}
	}
}
