/*
 * Call log filters that decode from an int ordinal and map onto the matching Page filter value.
 */
package unnamed;

public enum LogFilter {
    ALL,
    MISSED,
    INCOMING,
    OUTGOING,
    EXCEPTION;

    public static LogFilter fromOrdinal(int idx) {
        LogFilter[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }

    /**
     * Matches by ordinal; EXCEPTION (4) and any other int fall back to FILTER_LOGS_ALL, while 1
     * gives FILTER_LOGS_MISSED.
     */
    public static Page toFilter(int filter) {
        if (filter == ALL.ordinal()) {
            return Page.FILTER_LOGS_ALL;
        }

        if (filter == MISSED.ordinal()) {
            return Page.FILTER_LOGS_MISSED;
        }

        if (filter == INCOMING.ordinal()) {
            return Page.FILTER_LOGS_INCOMING;
        }

        if (filter == OUTGOING.ordinal()) {
            return Page.FILTER_LOGS_OUTGOING;
        }

        return Page.FILTER_LOGS_ALL;
    }
}
