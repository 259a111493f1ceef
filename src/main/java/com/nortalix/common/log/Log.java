/*
 * Writes log lines through a single background thread into an app-private log file, keeping up to
 * three files by rotation. The static log methods format a line with timestamp, thread, level and
 * tag, then offer it to a bounded queue. The writer thread takes lines, appends them as UTF-8 and
 * rotates once the file passes 5 MiB. init must run once with a Context to open the file and start
 * the thread; until then, lines are echoed to the console and only queued.
 */
package com.nortalix.common.log;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class Log {
	private static final Log INSTANCE = new Log();

	/**
	 * This is 5 MiB, or 5,242,880 bytes; rotation starts once bytesWritten exceeds it.
	 */
	private final static int LOG_ROTATION_SIZE = 5 * 1024 * 1024;
	private final static String LOG_FILE_NAME = "log.txt";
	private final static String LOG_TAG = "LOG";

	private boolean debugMode = false;

	private WriterThread writerThread = null;
	/**
	 * Holds at most 500 pending lines; when it is full, new lines go to the console as warnings
	 * instead.
	 */
	private BlockingQueue<String> queue = new ArrayBlockingQueue<String>(500);

	private FileOutputStream stream = null;
	private long bytesWritten = 0;
	private File logDir;

	private Log() {
	}

	private static boolean initialized = false;

	/**
	 * Only the first call takes effect, so later calls cannot change debugMode or the directory.
	 */
	public static synchronized void init(Context context, boolean debugMode) {
		if (!initialized) {
			initialized = true;
			INSTANCE.initialize(context, debugMode);
		}
	}

	private void renameLogFile(String oldName, String newName) {
		File old = new File(logDir, oldName);
		if (old.exists()) {
			if (!old.renameTo(new File(logDir, newName))) {
				android.util.Log.e(LOG_TAG, "Unable rename " + oldName
						+ " to " + newName);
			}
		}
	}

	private void rotateIfNeeded() {
		if (bytesWritten > LOG_ROTATION_SIZE) {
			rotate();
		}
	}

	/**
	 * After rotation, log.txt is new, log.1.txt holds the previous file and log.2.txt holds the
	 * one before it, so at most three files exist.
	 */
	private void rotate() {
		android.util.Log.i(LOG_TAG, "Logger rotation");
		try {
			stream.flush();
			stream.close();

			File f = new File(logDir, "log.2.txt");
			if (f.exists()) {
				f.delete();
			}

			// shift log files
			renameLogFile("log.1.txt", "log.2.txt");
			renameLogFile(LOG_FILE_NAME, "log.1.txt");

			// open a fresh new one
			openLogFile();
		} catch (IOException e) {
			android.util.Log.e(LOG_TAG, "IO error", e);
		}
	}

	private void openLogFile() {

		File file = new File(logDir, LOG_FILE_NAME);
		try {
			this.stream = new FileOutputStream(file, true);
		} catch (FileNotFoundException e) {
			android.util.Log.e(LOG_TAG, "IO error", e);
		}
		// Clearing read access for everyone and then granting it to the owner leaves the file
		// readable only by the app's user.
		file.setReadable(false, false);
		file.setReadable(true, true);
		// The file is opened in append mode, so the size count resumes from the existing file
		// length across restarts.
		bytesWritten = file.length();
		android.util.Log.i(LOG_TAG, "Log started - " + file + " len:"
				+ bytesWritten);
	}

	private void initialize(Context context, boolean debugMode) {
		this.debugMode = debugMode;

		logDir = context.getDir("logs", Context.MODE_PRIVATE);

		openLogFile();

		writerThread = new WriterThread();
		writerThread.start();
	}

	private class WriterThread extends Thread {
		private boolean stopped = false;

		public WriterThread() {
			setDaemon(true);
			setName("log-writer");
		}

		@Override
		public void run() {
			android.util.Log.i(LOG_TAG, "Log thread running");
			while (!stopped) {
				try {

					String str = queue.take();

					// A "rotate" entry rotates on this thread, then wakes one thread waiting on
					// INSTANCE's monitor.
					if (str == "rotate") {
						rotate();
						synchronized (INSTANCE) {
							try {
								INSTANCE.notify();
							} catch (Exception e) {
								INSTANCE.log(Levels.ERROR, LOG_TAG, " notify error ", e);
							}
						}
					} else {
						// stream stays null if the file could not be opened; lines then go to the
						// console.
						if (stream != null) {
							// write to log file
							byte[] bytes = str.getBytes("UTF-8");
							stream.write(bytes);
							bytesWritten += bytes.length;
							rotateIfNeeded();
						} else {
							// no stream available, just log it to console
							android.util.Log.w(LOG_TAG, str);
						}
					}

				} catch (InterruptedException e) {
					android.util.Log.e(LOG_TAG,
							"interrupted - probably closing");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always available
				} catch (IOException e) {
					android.util.Log.e(LOG_TAG, "i/o error", e);
				}
			}
			android.util.Log.i(LOG_TAG, "Logger stopped");
		}
	}

	/**
	 * One buffer per thread lets formatTimestamp overwrite it without locking. The template's
	 * separators at indexes 2, 5, 8, 11 and 14 are kept, and only the digit positions change.
	 */
	private static ThreadLocal<char[]> timeBuffer = new ThreadLocal<char[]>() {
		@Override
		protected char[] initialValue() {
			return initialChars();
		}

		protected char[] initialChars() {
			return "07-30 22:34:18.825".toCharArray();
		}
	};

	private static final int[] DIVISORS = new int[] { -1, 1, 10, 100 };
	private static final char[] DIGITS = new char[] { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9' };

	// "MM-dd HH:mm:ss.SSS"
	private static final void writeDigits(char[] chars, int offset, int value,
			int count) {
		for (int i = 0; i < count; i++) {
			// Writes the low count digits of value, most significant first. DIVISORS[count - i]
			// gives 100, 10, 1 for count 3, so 825 becomes 8, 2, 5, and 7 with count 2 becomes 0,
			// 7.
			int n = value / DIVISORS[count - i] % 10;
			chars[offset + i] = DIGITS[n];
		}
	}

	/**
	 * Returns the calling thread's shared buffer, so its content changes on that thread's next
	 * call and must be copied before then, as log does by appending it.
	 */
	static char[] formatTimestamp(Calendar cal) {
		char[] buffer = timeBuffer.get();
		writeDigits(buffer, 0, cal.get(Calendar.MONTH) + 1, 2); // month
		writeDigits(buffer, 3, cal.get(Calendar.DAY_OF_MONTH), 2); // date
		writeDigits(buffer, 6, cal.get(Calendar.HOUR_OF_DAY), 2); // hour
		writeDigits(buffer, 9, cal.get(Calendar.MINUTE), 2); // min
		writeDigits(buffer, 12, cal.get(Calendar.SECOND), 2); // sec
		writeDigits(buffer, 15, cal.get(Calendar.MILLISECOND), 3); // mill
		return buffer;
	}

	private enum Levels {

		VERBOSE(android.util.Log.VERBOSE), DEBUG(android.util.Log.DEBUG), INFO(
				android.util.Log.INFO), WARN(android.util.Log.WARN), ERROR(
				android.util.Log.ERROR);

		int level;
		String prefix;

		Levels(int level) {
			this.level = level;
			// The prefix already opens the tag bracket, for example "[ERROR] [" followed by the
			// tag and "] ".
			this.prefix = "[" + name() + "] [";
		}
	}

	private static ThreadLocal<String> threadPrefix = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return createThreadPrefix();
		}

		protected String createThreadPrefix() {
			// Computed once per thread, so a later rename of the thread is not reflected; for
			// example, "IntentService[Sync]" becomes " {Sync} ".
			String name = Thread.currentThread().getName();
			name = name.replace("IntentService[", "");
			name = name.replace("]", "");
			StringBuilder s = new StringBuilder();
			s.append(" {").append(name).append("} ");
			return s.toString();
		}
	};

	private void log(Levels levels, String tag, String message, Throwable t) {
		StringBuilder builder = new StringBuilder(message);
		builder.append('\n');
		if (t != null) {
			builder.append(android.util.Log.getStackTraceString(t)).append('\n');
		}

		// log to console if in debug-mode or haven't been initialized yet 
		if (debugMode || !initialized) {
			android.util.Log.println(levels.level, tag, builder.toString());
		}

		// The line reads timestamp, thread prefix, level and tag, then the message with a trailing
		// newline and any stack trace.
		String s = new StringBuilder().append(formatTimestamp(Calendar.getInstance()))
				.append(threadPrefix.get()).append(levels.prefix).append(tag).append("] ")
				.append(builder).toString();

		if (!queue.offer(s)) {
			android.util.Log.w(LOG_TAG, "Log buf full - " + s);
		}
	}

	/**
	 * Log an error
	 */
	public static void logError(String logTag, String message) {
		INSTANCE.log(Levels.ERROR, logTag, message, null);
	}


	/**
	 * Log an error with a {@link Throwable}
	 * 
	 * @param t
	 *            the throwable to log
	 */
	public static void logErrorWithThrowable(String logTag, String message,
			Throwable t) {
		INSTANCE.log(Levels.ERROR, logTag, message, t);
	}

	/**
	 * Log info
	 */
	public static void logInfo(String logTag, String message) {
		INSTANCE.log(Levels.INFO, logTag, message, null);
	}

	/**
	 * log debug
	 */
	public static void logDebug(String logTag, String message) {
		INSTANCE.log(Levels.DEBUG, logTag, message, null);
	}
}
