package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging helper with severity levels; logging can be disabled as a whole.
 */
@SuppressWarnings("UnusedDeclaration")
public final class Logger {

	// Limit maximum line length
	private static final int MAX_LINE_LENGTH = 170;

    /**
     * Messages below this level are dropped; VERBOSE lets every level through.
     */
    private static int logLevel = Log.VERBOSE;

	/**
	 * Starts as false, so logging is on until setDisabled(true).
	 */
	private static boolean disabled;

    private static int getLogLevel() {
        return logLevel;
    }

    public static void resetLogLevel() {
        logLevel = Log.VERBOSE;
    }


	/**
	 * When disabled, no messages are logged.
	 *
	 * @param disabled
	 */
	public static void setDisabled(final boolean disabled) {
		Logger.disabled = disabled;
	}

	// VERBOSE: lowest level, logged by default
	/**
	 * Log a verbose exception
	 *
	 * @param _t (Throwable) - The exception to log
	 */
	private static void logVerboseThrowable(final Object caller, final Throwable _t) {
		logVerboseDetailed(caller, _t, null);
	}
	/**
	 * Log a verbose message.
	 *
	 * String.format applied when arguments provided
	 * 
	 * @param message
	 */
	public static void logVerbose(final Object caller, final String message, final Object... args){
		logVerboseDetailed(caller, null, message, args);
	}
	/**
	 * Log a verbose message with an exception.
	 *
	 * String.format applied when arguments provided
	 * 
	 * @param t
	 * @param message
	 * @param args
	 */
	public static void logVerboseDetailed(final Object caller, final Throwable t, final String message, final Object... args) {
		logAtLevel(caller, Log.VERBOSE, t, message, args);
	}

	/**
	 * Log a debug exception
	 *
	 * @param _t (Throwable) - The exception to log
	 */
	public static void logDebugThrowable(final Object caller, final Throwable _t) {
		logDebugDetailed(caller, _t, null);
	}
	/**
	 * Log a debug message.
	 *
	 * String.format applied when arguments provided
	 * 
	 * @param message
	 */
	public static void logDebug(final Object caller, final String message, final Object... args){
		logDebugDetailed(caller, null, message, args);
	}
	/**
	 * Log a debug message with an exception.
	 *
	 * String.format applied when arguments provided
	 *
	 * @param t
	 * @param message
	 * @param args
	 */
	public static void logDebugDetailed(final Object caller, final Throwable t, final String message, final Object... args) {
		logAtLevel(caller, Log.DEBUG, t, message, args);
	}

	/**
	 * Log an info exception
	 *
	 * @param _t (Throwable) – The exception to log
	 */
	private static void logInfoThrowable(final Object caller, final Throwable _t) {
		logInfoDetailed(caller, _t, null);
	}
	/**
	 * Log an info message.
	 *
	 * String.format applied when arguments provided
	 * 
	 * @param message
	 *            (String) – The message you would like logged.
	 */
	public static void logInfo(final Object caller, final String message, final Object... args){
		logInfoDetailed(caller, null, message, args);
	}
	/**
	 * Log an info message with an exception.
	 *
	 * String.format applied when arguments provided
	 *
	 * @param t (Throwable) – The exception to log
	 * @param message (String) – The message you would like logged.
	 * @param args
	 */
	private static void logInfoDetailed(final Object caller, final Throwable t, final String message, final Object... args) {
		logAtLevel(caller, Log.INFO, t, message, args);
	}

	/**
	 * Log an warning exception
	 *
	 * @param _t (Throwable) - The exception to log
	 */
	private static void logWarnThrowable(final Object caller, final Throwable _t) {
		logWarnDetailed(caller, _t, null);
	}
	/**
	 * Log a warning message.
	 *
	 * String.format applied when arguments provided
	 * 
	 * @param message
	 *            (String) – The message you would like logged.
	 */
	public static void logWarn(final Object caller, final String message, final Object... args){
		logWarnDetailed(caller, null, message, args);
	}
	/**
	 * Log a warning message with an exception.
	 *
	 * String.format applied when arguments provided
	 *
	 * @param t (Throwable) – The exception to log
	 * @param message (String) – The message you would like logged.
	 * @param args
	 */
	public static void logWarnDetailed(final Object caller, final Throwable t, final String message, final Object... args) {
		logAtLevel(caller, Log.WARN, t, message, args);
	}

	/**
	 * Log an error exception
	 *
	 * @param _t (Throwable) - The exception to log
	 */
	public static void logErrorThrowable(final Object caller, final Throwable _t) {
		logErrorDetailed(caller, _t, null);
	}
	/**
	 * Log an error message.
	 *
	 * String.format applied when arguments provided
	 * 
	 * @param message
	 *            (String) – The message you would like logged.
	 */
	public static void logError(final Object caller, final String message, final Object... args){
		logErrorDetailed(caller, null, message, args);
	}
	/**
	 * Log an error message with an exception.
	 *
	 * String.format applied when arguments provided
	 *
	 * @param t (Throwable) – The exception to log
	 * @param message (String) – The message you would like logged.
	 * @param args
	 */
	public static void logErrorDetailed(final Object caller, final Throwable t, final String message, final Object... args) {
		logAtLevel(caller, Log.ERROR, t, message, args);
	}

	/**
	 * Log an assert exception
	 *
	 * @param _t (Throwable) - The exception to log
	 */
	private static void logAssertThrowable(final Object caller, final Throwable _t) {
		logAssertDetailed(caller, _t, null);
	}
	/**
	 * Log an assertion.
	 *
	 * String.format applied when arguments provided
	 *
	 * @param message
	 *            (String) – The message you would like logged.
	 */
	private static void logAssert(final Object caller, final String message, final Object... args){
		logAssertDetailed(caller, null, message, args);
	}
	/**
	 * Log an assertion with an exception.
	 *
	 * String.format applied when arguments provided
	 *
	 * @param t (Throwable) – The exception to log
	 * @param message (String) – The message you would like logged.
	 * @param args
	 */
	private static void logAssertDetailed(final Object caller, final Throwable t, final String message, final Object... args) {
		logAtLevel(caller, Log.ASSERT, t, message, args);
	}

	/**
	 * Builds the message from text, arguments and stack trace and passes it on in chunks.
	 * 
	 * @param caller
	 * @param level
	 * @param throwable
	 * @param msg
	 * @param args
	 */
	private static void logAtLevel(final Object caller, final int level, final Throwable throwable, final String msg, final Object... args) {
		try {

			// Checked first, so a suppressed level skips formatting and stack trace work.
			if (!isLoggable(level)) {
				return;
			}
	
			final String formattedMessage;
			// With no message text, only the stack trace is logged; with neither text nor
			// throwable, nothing is logged.
			if (TextUtils.isEmpty(msg)) {
				if (throwable == null) {
					return;
				}
				formattedMessage = stackTraceToString(throwable);
			} else {
				final String message;
				// String.format runs only when there are arguments, so a bare message with a
				// literal '%' is passed through unchanged.
				if (args.length > 0) {
					message = formatMessage(msg, args);
				} else {
					message = msg;
				}
				if (throwable == null) {
					formattedMessage = message;
				} else {
					formattedMessage = message + '\n' + stackTraceToString(throwable);
				}
			}
	
			// Every caller type reaches printChunked the same way; the simple name is read but
			// never used.
			if (caller == null) {
				printChunked(formattedMessage);
			} else if (caller.getClass().equals(Class.class)) {
				@SuppressWarnings("rawtypes")
				final Class type = (Class)caller;
				type.getSimpleName();
				printChunked(formattedMessage);
			} else if (caller.getClass().equals(String.class)) {
				printChunked(formattedMessage);
			} else {
				final Class type = caller.getClass();
				type.getSimpleName();
				printChunked(formattedMessage);
			}
		} catch (final Exception e) {
		}
	}

	// Splits long messages at line breaks and at MAX_LINE_LENGTH
	private static void printChunked(final String message) {
		// Messages shorter than MAX_LINE_LENGTH are written at once without being split.
		if (message.length() < MAX_LINE_LENGTH) {
			Log.i(Logger.class.getSimpleName(), message);
			return;
		}
		final int length = message.length();
		for (int i = 0; i < length;) {
			// Each line ends at the next newline, or at the end of the message when there is none.
			int newline = message.indexOf('\n', i);
			newline = newline != -1 ? newline : length;
			// Splits one line into pieces of at most MAX_LINE_LENGTH; for example a 400-character
			// line gives pieces of 170, 170 and 60.
			do {
				final int end = Math.min(newline, i + MAX_LINE_LENGTH);
				Log.i(Logger.class.getSimpleName(), message.substring(i, end));
				i = end;
			} while (i < newline);
			// Steps past the newline so that the next piece starts on the following line.
			i++;
		}
	}

	/**
	 * Checks if a message should be logged.
	 * 
	 * @param level
	 *            (int) – Severity levels: VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT.
	 * @return boolean
	 */
	private static boolean isLoggable(final int level) {
		// Higher level numbers are more severe, so a level passes when it is at or above the
		// current threshold.
		return !disabled && level >= getLogLevel();
	}

	/**
	 * Log the stack trace of the Throwable to a String.
	 * 
	 * @param throwable
	 *            (Throwable) – The throwable to log.
	 * @return String
	 */
	private static String stackTraceToString(final Throwable throwable) {
		final StringWriter sw = new StringWriter(256);
		// Autoflush is off, so the flush below is needed before the buffer is read.
		final PrintWriter writer = new PrintWriter(sw, false); // autoflush off
		throwable.printStackTrace(writer);
		writer.flush();
		return sw.toString();
	}

	/**
	 * Formats the message with the given arguments.
	 *
	 * @param message
	 *            (String) – The format string.
	 * @param a
	 *            (Object[]) – object to insert accordingly
	 * @return String
	 */
	private static String formatMessage(String message, final Object[] a) {
		// Throws IllegalFormatException when the arguments do not match the format; logAtLevel
		// catches it.
		return String.format(message, a);
	}
}
