/*
 * Scans the native library directory by file name and builds a plugin descriptor for each matching
 * codec library.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the codec plugins shipped in the app's native library folder: each
 * {@code libpj_<name>_codec.so} is loaded with the factory {@code pjmedia_codec_<name>_init}.
 */
public final class PluginLoader {
    private static final String PREFIX = "libpj_";
    private static final String SUFFIX = "_codec.so";

    private PluginLoader() {
    }

    public static List<CodecPlugin> getPlugins(Context context) {
        List<CodecPlugin> plugins = new ArrayList<>();
        File dir = getLibraryDir(context);
        // A missing directory or a failed listing yields an empty list, not an error.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(PREFIX) && name.endsWith(SUFFIX)) {
                    // "libpj_opus_codec.so" yields "opus" and then the factory
                    // "pjmedia_codec_opus_init".
                    String codec = name.substring(PREFIX.length(), name.length() - SUFFIX.length());
                    plugins.add(new CodecPlugin(file.getAbsolutePath(), "pjmedia_codec_" + codec + "_init"));
                }
            }
        }
        return plugins;
    }

    public static File getLibraryFile(Context context, String libraryName) {
        File dir = getLibraryDir(context);
        // Without a known directory the result is a bare relative path made of the name alone.
        return dir == null ? new File(libraryName) : new File(dir, libraryName);
    }

    private static File getLibraryDir(Context context) {
        if (context == null || context.getApplicationInfo() == null
                || context.getApplicationInfo().nativeLibraryDir == null) {
            return null;
        }
        return new File(context.getApplicationInfo().nativeLibraryDir);
    }
}
