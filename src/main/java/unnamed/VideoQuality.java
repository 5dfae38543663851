/*
 * Maps each video quality cap to a stored integer code from 0 to 6; DEFAULT is MAX_480P (code 3),
 * and fromCode returns null for any code outside that range.
 */
package unnamed;

public enum VideoQuality implements CodedValue {
    LOWEST(0),
    HIGHEST(1),
    MAX_QVGA(2),
    MAX_480P(3),
    MAX_720P(4),
    MAX_1080P(5),
    MAX_2160P(6);

    public static final VideoQuality DEFAULT = MAX_480P;
    public int code;

    private VideoQuality(int code) {
        this.code = code;
    }

    private int getCode() {
        return this.code;
    }

    public static VideoQuality fromCode(int code) {
        for (VideoQuality suit : values()) {
            if (suit.code == code) {
                return suit;
            }
        }
        return null;
    }
}
