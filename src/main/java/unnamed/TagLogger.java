/*
 * Builds a logger for one tag whose messages carry a bracketed prefix made from component names.
 * At construction it finds the lowest Android log level, from verbose (2) to assert (7), that
 * Log.isLoggable accepts for the tag, and stores it. isLoggable compares against that stored
 * level. verbose and debug check it first, while the other level methods format without checking;
 * formatting goes through formatMessage, which adds the prefix.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

@Keep
public final class TagLogger {

    /**
     * Joins the components as [a,b] plus a trailing space, so ("net", "io") gives "[net,io] ", and
     * no components give an empty prefix. A comma is added only once the builder holds more than
     * the opening bracket, so an empty first component leaves no leading comma.
     */
    private static String buildPrefix(String... format) {
        String prefix = "";
        if (format.length != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (String str : format) {
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(str);
            }
            builder.append(']').append(' ');
            prefix = builder.toString();
        }
        return prefix;
    }

    @Keep
    private TagLogger(String tag, String... components) {
        this(tag, buildPrefix(components));
    }

    private TagLogger(String tag, String prefix) {
        this.messagePrefix = prefix;
        this.tag = tag;
        this.logger = new Logger(tag);
        int loggableLevel = 2;
        // Walks levels 2 to 7 and stops at the first one that is loggable. If none is, the loop
        // ends at 8 and isLoggable is false for every level. For example, a tag enabled from info
        // up stops at 4, so debug (3) is skipped.
        while (true) {
            if (loggableLevel > 7) {
                break;
            }
            if (Log.isLoggable(this.tag, loggableLevel)) {
                break;
            }
            loggableLevel++;
        }
        this.loggableLevel = loggableLevel;
    }

    @Keep
    private boolean isLoggable(int level) {
        return this.loggableLevel <= level;
    }

    @Keep
    private void verbose(String format, @KeyLookup Object... args) {
        if (isLoggable(2)) {
            formatMessage(format, args);
        }
    }

    @Keep

    private void debug(String format, @KeyLookup Object... args) {
        if (isLoggable(3)) {
            formatMessage(format, args);
        }
    }

    @Keep
    private void info(String format, @KeyLookup Object... args) {
        formatMessage(format, args);
    }

    @Keep
    private void warn(String format, @KeyLookup Object... args) {
        formatMessage(format, args);
    }

    @Keep
    private void error(String format, @KeyLookup Object... args) {
        formatMessage(format, args);
    }

    @Keep
    private void wtf(String format, @KeyLookup Object... args) {
        formatMessage(format, args);
    }

    @Keep
    private void fatal(String format, @KeyLookup Object... args) {
        formatMessage(format, args);
    }

    private final String formatMessage(String format, @KeyLookup Object... args) {
        // Without arguments the format string is used as is, so a literal percent sign is not read
        // as a specifier. Locale.US keeps number formatting the same on every device.
        if (args != null && args.length > 0) {
            format = String.format(Locale.US, format, args);
        }
        return this.messagePrefix.concat(format);
    }

    @Keep
    private static void noOp() {

    }

    private final String messagePrefix;
    private final String tag;
    private final Logger logger;
    private final int loggableLevel;

}
