/*
 * Collects the profile and level pairs of every H.264 encoder the device lists. Separately, it
 * works out which H.264 level a given video size and frame rate needs. init fills the profiles
 * list once per instance, guarded by an atomic flag. getOpenH264Level walks a fixed level table
 * from lowest to highest and caches each answer by size and rate. The level lookup depends neither
 * on init nor on the profiles found.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The device's H.264 encoder profiles (from MediaCodecList) and the H.264 level a given video
 * size and frame rate needs.
 */
public final class VideoEncoderSettings {
    private static final String H264_MIME = "video/avc";
    /** H.264 levels (as OpenH264 numbers) with their maximum macroblocks per second and per frame. */
    private static final int[][] LEVELS = {
            {10, 1485, 99}, {11, 3000, 396}, {12, 6000, 396}, {13, 11880, 396},
            {20, 11880, 396}, {21, 19800, 792}, {22, 20250, 1620},
            {30, 40500, 1620}, {31, 108000, 3600}, {32, 216000, 5120},
            {40, 245760, 8192}, {41, 245760, 8192}, {42, 522240, 8704},
            {50, 589824, 22080}, {51, 983040, 36864}, {52, 2073600, 36864}};

    public static VideoEncoderSettings instance;

    public final List<MediaCodecInfo.CodecProfileLevel> profiles = new ArrayList<>();
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /** Computed levels by "WxH@fps". */
    public final Map<String, Integer> cache = new HashMap<>();

    private VideoEncoderSettings() {
    }

    public static synchronized VideoEncoderSettings getInstance() {
        if (instance == null) {
            instance = new VideoEncoderSettings();
        }
        return instance;
    }

    /** Reads the H.264 encoders' profile levels once. */
    public void init(Context context) {
        // The flag is set before the scan starts, so a second call returns at once, even while the
        // first is still scanning or after it failed.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (H264_MIME.equalsIgnoreCase(type)) {
                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                        // Every pair of every matching encoder is appended, so the list can hold
                        // duplicates when several encoders share a pair.
                        for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
                            profiles.add(level);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failing codec query is logged instead of thrown, and whatever was collected before
            // it stays in the list.
            Logger.logErrorDetailed(this, e, "Can't read the H.264 encoders");
        }
        Logger.logDebug(this, "H.264 encoder profile levels: %d", profiles.size());
    }

    /** The lowest H.264 level that carries width x height at fps; 0 for an empty size. */
    public int getOpenH264Level(int width, int height, int fps) {
        if (width <= 0 || height <= 0 || fps <= 0) {
            return 0;
        }
        String key = width + "x" + height + "@" + fps;
        Integer cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // Sizes are rounded up to whole 16x16 macroblocks: 1280x720 gives 80 x 45 = 3600
        // macroblocks.
        int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
        // A size or rate beyond every row falls back to the highest level in the table.
        int level = LEVELS[LEVELS.length - 1][0];
        for (int[] entry : LEVELS) {
            // The first row whose per-frame and per-second limits both hold wins. 1280x720 at 30
            // fps needs 3600 per frame and 108000 per second, which first fits level 31.
            if (macroblocks <= entry[2] && macroblocks * fps <= entry[1]) {
                level = entry[0];
                break;
            }
        }
        cache.put(key, level);
        return level;
    }
}
