package unnamed;

/**
 * An enum whose constants carry a fixed numeric code (VideoCodec, VideoQuality, WhiteBalance).
 */
public interface CodedValue {
}
