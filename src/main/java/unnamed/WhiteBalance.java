/*
 * Maps each white balance mode to a stored integer code from 0 to 4, defaulting to AUTO; fromCode
 * returns null when no constant carries the code.
 */
package unnamed;

public enum WhiteBalance implements CodedValue {
    AUTO(0),
    INCANDESCENT(1),
    FLUORESCENT(2),
    DAYLIGHT(3),
    CLOUDY(4);

    public static final WhiteBalance DEFAULT = AUTO;
    public int code;

    private WhiteBalance(int code) {
        this.code = code;
    }

    private int getCode() {
        return this.code;
    }

    public static WhiteBalance fromCode(int code) {
        for (WhiteBalance suit : values()) {
            if (suit.code == code) {
                return suit;
            }
        }
        return null;
    }
}
