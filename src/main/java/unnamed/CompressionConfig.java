/*
 * Picks output formats for transcoding: an AVC video format sized from a VideoFormatProvider's
 * dimensions and frame rate, and optionally an AAC audio format. The video bitrate is derived
 * once, in the constructor, and then reused for every videoFormat call. videoFormat turns the
 * target to match the source's orientation and returns null (pass-through) when the source is not
 * larger than the target. The public constructor leaves the audio settings unset, so audioFormat
 * returns null for instances built through it.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import androidx.annotation.RequiresApi;

@RequiresApi(api = 16)
public final class CompressionConfig implements MediaFormatStrategy {

    private static final int UNSET_AUDIO_BITRATE = -1;
    private static final int UNSET_AUDIO_CHANNELS = -1;
    /**
     * Asks the encoder for a key frame every 3 seconds.
     */
    private static final int I_FRAME_INTERVAL_SECONDS = 3;

    private final int maxDimension;
    private final int minDimension;
    private final int frameRate;
    private final int videoBitrate;

    private final int audioBitrate;
    private final int audioChannels;

    public CompressionConfig(VideoFormatProvider provider) {
        this(provider, UNSET_AUDIO_BITRATE, UNSET_AUDIO_CHANNELS);
    }

    private CompressionConfig(VideoFormatProvider provider, int audioBitrate, int audioChannels) {
        this(provider.maxDimension, provider.minDimension,
                provider.frameRate, audioBitrate, audioChannels
        );
    }

    private CompressionConfig(int maxDimension, int minDimension, int frameRate) {
        this(maxDimension, minDimension, frameRate,
                UNSET_AUDIO_BITRATE, UNSET_AUDIO_CHANNELS
        );
    }

    /**
     * For example, 1280 x 720 at 30 fps gives 921600 * 30 * 3 * 0.07 = 5806080 bits per second.
     */
    private CompressionConfig(int maxDimension, int minDimension, int frameRate, int audioBitrate, int audioChannels) {
        this.maxDimension = maxDimension;
        this.minDimension = minDimension;
        this.frameRate = frameRate;

        // width * height * fps * motion factor 3 * 0.07
        this.videoBitrate = (int) Math.round(
                maxDimension * minDimension * frameRate * 3 * 0.07
        );

        this.audioBitrate = audioBitrate;
        this.audioChannels = audioChannels;
    }

    @Override
    public final MediaFormat videoFormat(MediaFormat sourceFormat) {

        int sourceWidth = sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
        int sourceHeight = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // Define TARGET WIDTH x HEIGHT for the best match relatively to SOURCE instance
        int targetWidth, smaller, targetHeight, bigger;

        // A square source counts as landscape. The long target side follows the long source side,
        // so a portrait 1080 x 1920 source gets a minDimension x maxDimension target.
        if (sourceWidth >= sourceHeight) {
            // landscape
            targetWidth = maxDimension;
            targetHeight = minDimension;
            smaller = sourceHeight;
            bigger = sourceWidth;
        } else {
            // portrait
            targetWidth = minDimension;
            targetHeight = maxDimension;
            smaller = sourceWidth;
            bigger = sourceHeight;
        }

        // Checks for 16:9 exactly by cross-multiplying: 1920 x 1080 gives 17280 on both sides. A
        // mismatch is only logged, and transcoding still goes ahead.
        if (bigger * 9 != smaller * 16) {
            Logger.logError(this, "Warning, this video is not 16:9! (%dx%d)", sourceWidth, sourceHeight);
        }

        // With minDimension 720, a 1280 x 720 source has 720 as its short side, so it is passed
        // through unchanged.
        if (smaller <= minDimension) {
            // Source is not larger than the target, no transcoding needed
            Logger.logDebug(this, "This video is less or equal to %dp, pass-through. (%dx%d)",
                    minDimension, sourceWidth, sourceHeight);
            return null;
        }

        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                targetWidth, targetHeight
        );

        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);

        // The surface color format is set only on API 18 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            );
        }

        return format;
    }

    @Override
    public final MediaFormat audioFormat(MediaFormat sourceFormat) {

        // Returning null here leaves audio untranscoded unless both the bitrate and the channel
        // count were given.
        if (audioBitrate == UNSET_AUDIO_BITRATE || audioChannels == UNSET_AUDIO_CHANNELS) {
            return null;
        }

        // Keeps the source sample rate but uses the configured channel count, with the AAC Low
        // Complexity profile.
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                audioChannels
        );

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);

        return format;
    }
}
