/*
 * Strategy consulted per track: returns the desired output format, or null to keep the track as it
 * is.
 */
package unnamed;

import android.media.MediaFormat;

/**
 * Chooses the output format of each track for VideoCompressor; null means the track is passed
 * through unchanged.
 */
public interface MediaFormatStrategy {
    MediaFormat videoFormat(MediaFormat sourceFormat);

    MediaFormat audioFormat(MediaFormat sourceFormat);
}
