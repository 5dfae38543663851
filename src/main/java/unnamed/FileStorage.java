/*
 * Keeps one process-wide set of storage directories: private ones under the application's files
 * and cache directories, and public ones in a fixed subfolder of the shared Music, Pictures and
 * Movies folders, each picked by a StorageType value. The directory fields are built by their
 * initializers. The private constructor, run on the first getInstance call, then makes sure each
 * directory exists and records the combined result in ready. Path helpers join a chosen directory
 * with a random UUID name plus extension, or with the session alias in test mode. reset() clears
 * every field and the singleton, so the next getInstance call starts over.
 */
package unnamed;

import android.os.Environment;

import com.bribevik.sip.MainApplication;

import java.io.File;
import java.util.UUID;

public final class FileStorage {
    /**
     * Lazily created singleton; reset() sets it back to null so that a later getInstance call
     * builds a new one.
     */
    private static FileStorage instance;

    /**
     * filesDir must stay declared above the fields derived from it, because field initializers run
     * in textual order and would otherwise see null.
     */
    private File filesDir = MainApplication.getInstance().getFilesDir();
    private File cacheDir = MainApplication.getInstance().getCacheDir();
    /**
     * Public folder, reported by StorageType.AUDIO; the internal audioDir below is used for
     * AUDIO_INTERNAL.
     */
    private File musicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Sample Dialer");
    private File audioDir = new File(filesDir, "audio");
    private File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sample Dialer");
    private File imageDir = new File(filesDir, "image");
    private File movieDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Sample Dialer");
    private File videoDir = new File(filesDir, "video");
    private File configDir = new File(filesDir, "configs");
    private File logDir = new File(filesDir, "logs");
    private File recordDir = new File(filesDir, "records");
    /**
     * Kept under the cache directory rather than filesDir, so ZRTP is the one internal type whose
     * files live in cache storage.
     */
    private File zrtpDir = new File(cacheDir, "zrtp");

    /**
     * Within this class, only the constructor and reset() assign this; FileUtils.getFileIfEnabled
     * reads it to decide whether to hand out files.
     */
    public boolean ready;

    private FileStorage() {
        // The local ready shadows the field until the assignment below. Because && short-circuits,
        // the first false result stops the chain and no later directory is attempted.
        boolean ready = FileUtils.ensureDirectory(filesDir);
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.IMAGE));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.IMAGE_INTERNAL));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.VIDEO));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.VIDEO_INTERNAL));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.AUDIO));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.AUDIO_INTERNAL));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.CONFIG));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.RECORD));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.LOG));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.ZRTP));

        // Published only after every check has run, so the field holds the combined result of the
        // whole chain.
        this.ready = ready;

        if (!this.ready) {
            Logger.logError(this, "Creation of internal storage directories failed!");
        }
    }

    /**
     * After reset() the old object keeps null directories, so callers should fetch a fresh
     * reference here rather than reuse one held from before.
     */
    public static FileStorage getInstance() {
        if (instance == null) {
            instance = new FileStorage();
        }
        return instance;
    }

    private boolean isReady() {
        return ready;
    }

    /**
     * Joins the directory for the type with the given name, e.g. CONFIG and "a.xml" give
     * "<filesDir>/configs/a.xml"; the file itself is not created.
     */
    public final String getFilePath(StorageType type, String fileName) {
        return getDirectoryPath(type) + File.separator + fileName;
    }

    /**
     * Outside test mode every call returns a new random name. In test mode the same alias comes
     * back on every call, whatever extension is passed.
     */
    private static String uniqueFileName(String extension) {
        // In test mode the session alias is used as the file name
        if (AccountManager2.getInstance().isTestMode() && ValueChecks.hasText(UserSession.getInstance().alias)) {
            return UserSession.getInstance().alias;
        } else {
            // For extension "jpg" this yields "<random uuid>.jpg"; the dot is always added, so an
            // empty extension leaves a trailing dot.
            return UUID.randomUUID().toString() + '.' + extension;
        }
    }

    /**
     * Returns a bare file name with no directory part.
     */
    private String buildFileName(String extension) {
        return buildPath(extension, false);
    }

    /**
     * The directory branch uses the public AUDIO folder, not AUDIO_INTERNAL; getInternalAudioPath
     * covers the private folder.
     */
    private String buildPath(String extension, boolean withDirectory) {
        if (withDirectory) {
            return getDirectoryPath(StorageType.AUDIO) + File.separator + uniqueFileName(extension);
        } else {
            return uniqueFileName(extension);
        }
    }

    /**
     * E.g. extension "m4a" gives "<filesDir>/audio/<uuid>.m4a" outside test mode.
     */
    public final String getInternalAudioPath(String extension) {
        return getDirectoryPath(StorageType.AUDIO_INTERNAL) + File.separator + uniqueFileName(extension);
    }

    private String buildImagePath(String extension) {
        return getImagePath(extension, false);
    }

    /**
     * With withDirectory set the name is placed in the public Pictures subfolder; otherwise only
     * the generated name is returned.
     */
    public final String getImagePath(String extension, boolean withDirectory) {
        if (withDirectory) {
            return getDirectoryPath(StorageType.IMAGE) + File.separator + uniqueFileName(extension);
        } else {
            return uniqueFileName(extension);
        }
    }

    public final String getInternalImagePath(String extension) {
        return getDirectoryPath(StorageType.IMAGE_INTERNAL) + File.separator + uniqueFileName(extension);
    }

    private String buildVideoPath(String extension) {
        return getVideoPath(extension, false);
    }

    /**
     * Same pattern as getImagePath, using the public Movies subfolder for the directory branch.
     */
    private String getVideoPath(String extension, boolean withDirectory) {
        if (withDirectory) {
            return getDirectoryPath(StorageType.VIDEO) + File.separator + uniqueFileName(extension);
        } else {
            return uniqueFileName(extension);
        }
    }

    private String getInternalVideoPath(String extension) {
        return getDirectoryPath(StorageType.VIDEO_INTERNAL) + File.separator + uniqueFileName(extension);
    }

    /**
     * Only builds a File object and creates nothing on disk. An exception raised while building
     * the path is printed and turns into a null result.
     */
    public final File getVideoFile(String extension) {
        try {
            return new File(getVideoPath(extension, true));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as getVideoFile but in the private video directory.
     */
    public final File getInternalVideoFile(String extension) {
        try {
            return new File(getDirectoryPath(StorageType.VIDEO_INTERNAL) + File.separator + uniqueFileName(extension));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses buildPath with the directory, so the file points into the public Music subfolder.
     */
    private File getAudioFile(String extension) {
        try {
            return new File(buildPath(extension, true));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final File getInternalAudioFile(String extension) {
        try {
            return new File(getInternalAudioPath(extension));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private File getImageFile(String extension) {
        try {
            return new File(getImagePath(extension, true));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Walks every StorageType but clears only internal ones; each public type is logged and
     * skipped.
     */
    private void deleteAllFiles() {
        for (StorageType type : StorageType.values()) {
            if (!type.internal) {
                Logger.logError(this, "Can't delete all files in public %s folder", type);
                continue;
            }

            Logger.logError(this, "Deleting all files stored in %s folder", type);

            File dir = getDirectory(type);
            if (dir != null) {
                File[] files = dir.listFiles();
                if (ValueChecks.hasArrayItems(files)) {
                    for (File file : files) {
                        // Only regular files are removed; subdirectories and their contents stay,
                        // and a failed delete is not reported.
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-type form of deleteAllFiles: a public type is refused with a log entry, and for an
     * internal type only the top-level regular files are removed.
     */
    private void deleteFilesIn(StorageType storageType) {
        if (!storageType.internal) {
            Logger.logError(this, "Can't delete all files in public %s folder", storageType);
            return;
        }

        Logger.logError(this, "Deleting all files stored in %s folder", storageType);

        File dir = getDirectory(storageType);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (ValueChecks.hasArrayItems(files)) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Maps each type to its field. A null type gives null, and after reset() every mapping also
     * gives null because the fields were cleared.
     */
    public final File getDirectory(StorageType storageType) {
        if (storageType != null) {
            switch (storageType) {
                case ZRTP: return zrtpDir;
                case LOG: return logDir;
                case CONFIG: return configDir;
                case IMAGE: return pictureDir;
                case IMAGE_INTERNAL: return imageDir;
                case AUDIO: return musicDir;
                case AUDIO_INTERNAL: return audioDir;
                case VIDEO: return movieDir;
                case VIDEO_INTERNAL: return videoDir;
                case RECORD: return recordDir;
            }
        }

        return null;
    }

    /**
     * Returns the absolute path of the mapped directory, or null when the type is null.
     */
    private String getDirectoryPath(StorageType storageType) {
        File dir = getDirectory(storageType);
        if (storageType != null) {
            return dir.getAbsolutePath();
        }

        return null;
    }

    /**
     * Repeats the constructor's short-circuit chain and returns the result, but leaves the ready
     * field unchanged.
     */
    private boolean checkDirectories() {
        boolean ready = FileUtils.ensureDirectory(filesDir);
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.IMAGE));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.IMAGE_INTERNAL));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.VIDEO));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.VIDEO_INTERNAL));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.AUDIO));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.AUDIO_INTERNAL));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.CONFIG));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.RECORD));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.LOG));
        ready = ready && FileUtils.ensureDirectory(getDirectoryPath(StorageType.ZRTP));

        if (!ready) {
            Logger.logError(this, "Creation of internal storage directories failed!");
        }

        return ready;
    }

    /**
     * Rebuilds the same directory objects as the field initializers; filesDir and cacheDir are set
     * first because the others are derived from them. It neither creates the directories nor
     * updates ready.
     */
    private void initDirectories() {
        filesDir = MainApplication.getInstance().getFilesDir();
        cacheDir = MainApplication.getInstance().getCacheDir();
        pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sample Dialer");
        imageDir = new File(filesDir, "image");
        movieDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Sample Dialer");
        videoDir = new File(filesDir, "video");
        musicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Sample Dialer");
        audioDir = new File(filesDir, "audio");
        configDir = new File(filesDir, "configs");
        recordDir = new File(filesDir, "records");
        logDir = new File(filesDir, "logs");
        zrtpDir = new File(cacheDir, "zrtp");
    }

    /**
     * Clears all directory fields, the ready flag and the singleton reference; nothing on disk is
     * touched.
     */
    public final void reset() {
        filesDir = null;
        cacheDir = null;
        musicDir = null;
        audioDir = null;
        pictureDir = null;
        imageDir = null;
        movieDir = null;
        videoDir = null;
        configDir = null;
        logDir = null;
        recordDir = null;
        zrtpDir = null;
        ready = false;
        instance = null;
    }

    /**
     * Performs the same checks in the same order as checkDirectories, returning false at the first
     * failure and logging nothing.
     */
    private boolean verifyStorage() {
        if (!FileUtils.ensureDirectory(filesDir)) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.IMAGE))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.IMAGE_INTERNAL))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.VIDEO))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.VIDEO_INTERNAL))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.AUDIO))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.AUDIO_INTERNAL))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.CONFIG))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.RECORD))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.LOG))) {
            return false;
        }

        if (!FileUtils.ensureDirectory(getDirectoryPath(StorageType.ZRTP))) {
            return false;
        }

        return true;
    }

    /**
     * internal is true for types whose directory lies under the app's files or cache directory and
     * false for the three public media folders; the delete methods use it to refuse public
     * folders.
     */
    public enum StorageType {
        IMAGE(false),
        IMAGE_INTERNAL(true),
        VIDEO(false),
        VIDEO_INTERNAL(true),
        AUDIO(false),
        AUDIO_INTERNAL(true),
        CONFIG(true),
        RECORD(true),
        LOG(true),
        ZRTP(true);

        public final boolean internal;

        StorageType(boolean internal) {
            this.internal = internal;
        }
    }
}
