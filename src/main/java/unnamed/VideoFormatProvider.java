/*
 * Maps a setting string to one of three fixed target formats, each with a max and min dimension in
 * pixels and a frame rate of 30.
 */
package unnamed;

/**
 * Target sizes for video compression, named as in the filesharing_video_compression_format
 * setting ("480p", "720p", "1080p").
 */
public enum VideoFormatProvider {
    P480("480p", 854, 480, 30),
    P720("720p", 1280, 720, 30),
    P1080("1080p", 1920, 1080, 30);

    public final String label;
    public final int maxDimension;
    public final int minDimension;
    public final int frameRate;

    VideoFormatProvider(String label, int maxDimension, int minDimension, int frameRate) {
        this.label = label;
        this.maxDimension = maxDimension;
        this.minDimension = minDimension;
        this.frameRate = frameRate;
    }

    /**
     * An unknown or empty name gives 480p, the smallest format.
     */
    public static VideoFormatProvider fromName(String name) {
        for (VideoFormatProvider format : values()) {
            // Either the label or the constant's name matches, ignoring case, so "720p" and "p720"
            // both give P720. A null name matches nothing and falls through to P480.
            if (format.label.equalsIgnoreCase(name) || format.name().equalsIgnoreCase(name)) {
                return format;
            }
        }
        return P480;
    }

    public static VideoFormatProvider getFormat(String name) {
        return fromName(name);
    }
}
