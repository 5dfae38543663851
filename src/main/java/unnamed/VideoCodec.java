/*
 * Maps each video codec choice to a stored integer code; fromCode scans all constants and returns
 * null for a code with no match, such as 3.
 */
package unnamed;

public enum VideoCodec implements CodedValue {
    DEVICE_DEFAULT(0),
    H_263(1),
    H_264(2);

    public static final VideoCodec DEFAULT = DEVICE_DEFAULT;
    public int code;

    private VideoCodec(int code) {
        this.code = code;
    }

    private int getCode() {
        return this.code;
    }

    public static VideoCodec fromCode(int code) {
        for (VideoCodec suit : values()) {
            if (suit.code == code) {
                return suit;
            }
        }
        return null;
    }
}
