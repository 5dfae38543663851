/*
 * Static helpers for files and paths: null-tolerant existence, delete, rename, readability and
 * writability checks, extraction of names and extensions from path strings, channel-based copying
 * between files that already exist, directory creation, and FileProvider content URIs. Most String
 * overloads wrap the path in a File and delegate to the File overload. getFileIfEnabled ties these
 * helpers to FileStorage by checking its ready flag.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Deletes a file by path.
     *
     * @param path The String path of the file to delete
     * @return A boolean status code indicating success or failure.
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Returns false for null, or when File.delete fails, for example because the file is missing.
     */
    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    private static String getExtension(String path) {
        return getExtension(new File(path));
    }

    /**
     * Works only for an existing file and splits the whole path on a literal dot, e.g.
     * "/x/song.tar.gz" gives "gz". A path with no dot comes back whole.
     */
    private static String getExtension(File file) {
        if (exists(file)) {
            try {
                String[] parts = file.getPath().split("\\.");
                return parts[parts.length - 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getFileName(String path) {
        return getFileName(new File(path));
    }

    /**
     * Works only for an existing file and takes the last "/"-separated segment, e.g. "/x/y/z.txt"
     * gives "z.txt"; otherwise returns null.
     */
    private static String getFileName(File file) {
        if (exists(file)) {
            try {
                String[] parts = file.getPath().split("/");
                return parts[parts.length - 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * File.length gives 0 for a missing file, so 0 does not by itself mean an empty file.
     */
    public static long getLength(String filePath) {
        return new File(filePath).length();
    }

    private static long getLength(File file) {
        return file.length();
    }

    private static boolean copyFile(String sourceFilePath, String destinationFilePath) {
        return copyFile(new File(sourceFilePath), new File(destinationFilePath));
    }

    private static boolean copyFile(File sourceFile, String destinationFilePath) {
        return copyFile(sourceFile, new File(destinationFilePath));
    }

    private static boolean copyFile(String sourceFilePath, File destinationFile) {
        return copyFile(new File(sourceFilePath), destinationFile);
    }

    /**
     * Both files must already exist, or the copy is refused with a log entry. Opening the
     * destination stream truncates it, and transferFrom then writes the source's full size
     * starting at position 0.
     */
    private static boolean copyFile(File sourceFile, File destinationFile) {
        if (exists(sourceFile) && exists(destinationFile)) {
            try {
                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                FileChannel fileSource = fileInputStream.getChannel();
                FileChannel fileDestination = fileOutputStream.getChannel();

                if (fileSource != null) {
                    fileDestination.transferFrom(fileSource, 0, fileSource.size());
                }

                if (fileSource != null) {
                    fileSource.close();
                }

                fileDestination.close();

                fileInputStream.close();
                fileOutputStream.close();

                // Reports success by checking the destination again after all channels and streams
                // are closed.
                return exists(destinationFile);
            } catch (IOException e) {
                Logger.logError(FileUtils.class, "IOException thrown while trying to copy file!");
                return false;
            }
        } else {
            Logger.logError(FileUtils.class, "Copy FAILED because sourceFile or destinationFile was not found!");
            return false;
        }
    }

    public static boolean ensureDirectory(String path) {
        return ensureDirectory(new File(path));
    }

    /**
     * Returns false only for null. Otherwise it creates the directory, parents included, when it
     * is absent and returns true.
     */
    public static boolean ensureDirectory(File directory) {
        if (directory == null) {
            return false;
        }

        if (!exists(directory)) {
            directory.mkdirs();
        }

        return true;
    }

    public static boolean isReadable(String path) {
        return isReadable(new File(path));
    }

    private static boolean isReadable(File file) {
        return exists(file) && file.canRead();
    }

    private static boolean isReadablePath(String path) {
        return isReadable(new File(path));
    }

    private static boolean isWritable(File file) {
        return exists(file) && file.canWrite();
    }

    public static boolean exists(String path) {
        return exists(new File(path));
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Renames only when the old file exists and the target does not, so an existing file is never
     * overwritten here.
     */
    private static boolean renameFile(File oldFile, File newFile) {
        if (exists(oldFile) && !exists(newFile)) {
            try {
                return oldFile.renameTo(newFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Takes everything after the last dot, and does not require the file to exist. "clip.mp4"
     * gives "mp4"; with no dot, lastIndexOf gives -1, the start index becomes 0, and "readme"
     * comes back unchanged.
     */
    private static String getFileExtension(String path) {
        return path.substring(path.lastIndexOf(".") + 1);
    }

    /**
     * Same rule applied to the absolute path, so a dot in a parent directory name can be picked up
     * when the file name itself has none.
     */
    public static String getFileExtension(File file) {
        return file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);
    }

    /**
     * The first call creates the FileStorage singleton, which runs its directory checks.
     */
    public static File getFileIfEnabled(String filePath) {
        if (FileStorage.getInstance().ready) {
            return new File(filePath);
        }

        return null;
    }

    public static Uri getUri(Context context, String path) {
        return getUri(context, new File(path));
    }

    /**
     * The authority is "<package name>.fileprovider" on every SDK level and must match a
     * FileProvider declared for the app. FileProvider rejects files outside the paths configured
     * for it.
     */
    public static Uri getUri(Context context, File file) {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
        } else {
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
        }

        return uri;
    }
}
