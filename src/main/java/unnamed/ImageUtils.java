/*
 * Decodes, downsamples, rotates and JPEG-encodes images from files, content URIs and bitmaps; it
 * also loads drawables and contact photos and downloads files over HTTPS. The decode paths share a
 * two-pass pattern: read only the bounds, pick a power-of-two sample size with
 * calculateInSampleSize, decode in RGB_565, apply the EXIF rotation, then compress as JPEG.
 * downloadImage chains these pieces: it buffers the body, writes the file, shrinks it with
 * resizeImageFileSquare and overwrites it through saveBytesToFile. Most failures are logged and
 * reported as null or false rather than thrown.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.vtr.softphone.R;

public abstract class ImageUtils {

    /**
     * Returns the largest power of two that still leaves both dimensions at or above the target.
     * For 4000x3000 and a 1024x1024 target, the halves 2000 and 1500 pass at inSamples 1, so it
     * doubles to 2; then 1500 / 2 = 750 is below 1024, so 2 is returned and the decode is
     * 2000x1500.
     */
    private static int calculateInSampleSize(final ImageSize imageSize, final ImageSize targetSize) {
        int inSamples = 1;
        int inWidth = imageSize.width / 2;
        int inHeight = imageSize.height / 2;

        // Images no larger than the target in both dimensions keep sample size 1.
        if (imageSize.height > targetSize.height || imageSize.width > targetSize.width) {
            while (inHeight / inSamples >= targetSize.height && inWidth / inSamples >= targetSize.width) {
                inSamples *= 2;
            }
        }
        return (inSamples);
    }

    /**
     * Builds the rotation that turns the file's pixels upright from its EXIF Orientation tag. Only
     * the 90, 180 and 270 degree cases rotate; mirrored orientations, a missing tag or a read
     * error give the identity matrix.
     */
    private static Matrix getExifRotationMatrix(String filePath) {
        Matrix m = new Matrix();
        ExifInterface exifReader;
        try {
            exifReader = new ExifInterface(filePath);
            if (exifReader.getAttribute("Orientation") != null) {
                int imageOrientation = exifReader.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    m.postRotate(90);

                } else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    m.postRotate(180);

                } else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    m.postRotate(270);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (m);
    }

    /**
     * Works like getExifRotationMatrix but reads the EXIF data from a stream, which is left open
     * for the caller to close.
     */
    private static Matrix getExifRotationMatrixFromStream(InputStream contentInputStream) {
        Matrix m = new Matrix();
        ExifInterface exifReader;
        try {
            exifReader = new ExifInterface(contentInputStream);
            if (exifReader.getAttribute("Orientation") != null) {
                int imageOrientation = exifReader.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    m.postRotate(90);

                } else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    m.postRotate(180);

                } else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    m.postRotate(270);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (m);
    }

    /**
     * Returns the image at imageFilePath as JPEG bytes, downsampled toward targetWidth x
     * targetHeight and EXIF-rotated. Returns null if the file is missing or cannot be decoded.
     */
    private static byte[] resizeImageFile(String imageFilePath, int targetWidth, int targetHeight) {
        byte[] result = null;
        if (FileUtils.exists(imageFilePath)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            //just decode bounds
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight for the sample size calculation.
            BitmapFactory.decodeFile(imageFilePath, options);
            options.inJustDecodeBounds = false;

            options.inDither = false;

            final ImageSize imageSize = new ImageSize(options.outWidth, options.outHeight);
            final ImageSize targetImageSize = new ImageSize(targetWidth, targetHeight);
            options.inSampleSize = calculateInSampleSize(imageSize, targetImageSize);
            options.inScaled = false;
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha. inScaled false stops
            // density scaling, so the sample size alone sets the decoded size.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap srcbm = BitmapFactory.decodeFile(imageFilePath, options);
            if (null != srcbm) {
                // Rotation comes after sampling, so for a 90 or 270 degree tag the target width is
                // compared with the stored width, not the displayed one.
                srcbm = Bitmap.createBitmap(srcbm, 0, 0, srcbm.getWidth(), srcbm.getHeight(), getExifRotationMatrix(imageFilePath), true);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 75 is used on every JPEG path in this class.
                srcbm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                result = bos.toByteArray();
            }
        } else {
            Logger.logError(ImageUtils.class, "Attempted to resize image with invalid file path: %s", imageFilePath);
        }

        return (result);

    }

    /**
     * Load, downsample and JPEG-encode an image from a content URI
     */
    public static byte[] getResizedImageBytes(Context context, Uri imageUri, int dim) {
        // One dim bounds both sides, so an image larger than dim is sampled only while both
        // decoded sides stay at or above dim.
        return (decodeUriToJpeg(context, imageUri, dim, dim));
    }

    /**
     * Any failure, including a URI that cannot be opened, is printed and yields null.
     */
    private static byte[] decodeUriToJpeg(Context context, Uri imageUri, int targetWidth, int targetHeight) {
        byte[] result = null;
        try {
            // The stream is opened three times because each decode consumes it: once for bounds,
            // once for pixels and once for the EXIF orientation.
            InputStream in = context.getContentResolver().openInputStream(imageUri);

            final BitmapFactory.Options options = new BitmapFactory.Options();

            //just decode bounds
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);

            // Close opened stream ...
            in.close();

            options.inJustDecodeBounds = false;
            options.inDither = false;

            final ImageSize imageSize = new ImageSize(options.outWidth, options.outHeight);
            final ImageSize targetImageSize = new ImageSize(targetWidth, targetHeight);
            options.inSampleSize = calculateInSampleSize(imageSize, targetImageSize);
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Reopen stream to build bitmap
            in = context.getContentResolver().openInputStream(imageUri);

            Bitmap srcbm = BitmapFactory.decodeStream(in, null, options);
            // Close opened stream ...
            in.close();
            if (null != srcbm) {
                // Reopen stream to read the EXIF orientation
                in = context.getContentResolver().openInputStream(imageUri);
                final Matrix rotation = getExifRotationMatrixFromStream(in);
                in.close();
                srcbm = Bitmap.createBitmap(srcbm, 0, 0, srcbm.getWidth(), srcbm.getHeight(), rotation, true);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                srcbm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                result = bos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (result);

    }

    /**
     * Scales srcbm uniformly by targetHeight divided by the sample size calculateInSampleSize
     * picks for it, then JPEG-encodes the result.
     */
    private static byte[] scaleBitmapToJpeg(Bitmap srcbm, int targetWidth, int targetHeight) {
        byte[] result;

        final ImageSize imageSize = new ImageSize(srcbm.getWidth(), srcbm.getHeight());
        final ImageSize targetImageSize = new ImageSize(targetWidth, targetHeight);
        final float scale = (float) targetHeight / calculateInSampleSize(imageSize, targetImageSize);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        srcbm = Bitmap.createBitmap(srcbm, 0, 0, srcbm.getWidth(), srcbm.getHeight(), matrix, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        srcbm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        result = bos.toByteArray();

        return (result);
    }

    /**
     * load and scale an image
     */
    public static Bitmap loadScaledBitmap(String filePath, int size) {
        // Passes size as both the required width and height.
        return decodeSampledFile(filePath, size, size);
    }

    /**
     * Returns the decoded file, or null when the file is missing or decoding throws. The sample
     * size is the smaller of the integer ratios width/reqWidth and height/reqHeight.
     */
    private static Bitmap decodeSampledFile(String file, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        if (FileUtils.exists(file)) {
            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file, options);

                // calculate sample size now using the decoded bounds
                int width = options.outWidth, height = options.outHeight;
                // For 3000x2000 and 500x500 the ratios are 6 and 4, giving 4 and a 750x500 bitmap.
                // BitmapFactory rounds other values down to a power of two, and a ratio of 0 for a
                // smaller image acts as 1. A zero reqWidth or reqHeight throws ArithmeticException
                // here, which the catch turns into null.
                int sampleSize = Math.min(width / reqWidth, height / reqHeight);

                // Set decoder options
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inPurgeable = true;

                // Decode and load bitmap to memory
                bmp = BitmapFactory.decodeFile(file, options);
            } catch (Exception ex) {
                ex.printStackTrace();
                bmp = null;
            }
        } else {
            Logger.logError(ImageUtils.class, "File doesn't exist! filepath: %s", file);
        }

        return bmp;

    }

    /**
     * Looks up a drawable by resource name in the app's package and decodes it. An empty name, a
     * null context or any exception during lookup or decode returns null.
     */
    public static Bitmap getDrawableByName(Context context, String drawableName) {
        int drawableId;

        if (ValueChecks.hasText(drawableName) && context != null) {
            try {

                // The name is lower-cased because Android resource file names are lowercase, so
                // "Icon" finds a drawable named icon.
                drawableId = context.getResources().getIdentifier(drawableName.toLowerCase(), "drawable", context.getPackageName());
                return BitmapFactory.decodeResource(context.getResources(), drawableId);

            } catch (Exception e) {
                Logger.logError(ImageUtils.class, "Resource wasnt found! resource: %s", drawableName);
                return null;
            }
        }

        return null;
    }

    /**
     * A zero id or a null context returns null without decoding.
     */
    public static Bitmap getDrawableById(Context context, Integer drawableId) {
        if (drawableId != 0 && context != null) {
            try {

                return BitmapFactory.decodeResource(context.getResources(), drawableId);

            } catch (Exception e) {
                Logger.logError(ImageUtils.class, "Resource wasnt found! resource: %s", drawableId);
                return null;
            }
        }
        return null;
    }

    /**
     * Loads contact photo from the contacts database with provided URI
     *
     * @param context    current context
     * @param photo_path contact URI
     */
    public static Bitmap getContactPhoto(final Context context, final Uri photo_path) {

        try {
            // Requests the thumbnail (highRes false). Any exception, including one from a null
            // context, is printed and yields null.
            return openContactPhoto(context.getContentResolver(), photo_path, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes the contact's photo, asking for the high-resolution one when highRes is true.
     * Returns null when the contact has no photo or decoding fails, and closes any stream it
     * opened.
     */
    public static Bitmap openContactPhoto(ContentResolver resolver, Uri contactUri, boolean highRes) {
        InputStream photoDataStream = null;
        try {
            photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, highRes);
            if (photoDataStream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(photoDataStream);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (photoDataStream != null) {
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Download a file from a given URL and store it at the given path.
     *
     * @param filename    destination file path
     * @param downloadUrl download url
     * @return success or failure
     */
    public static boolean downloadFileToPath(String filename, String downloadUrl) {
        FileOutputStream fileOutputStream = null;
        boolean downloadFinished = false;

        // Storage must be ready and both strings non-empty; otherwise nothing is opened and false
        // is returned.
        if (!FileStorage.getInstance().ready || !ValueChecks.hasText(filename) || !ValueChecks.hasText(downloadUrl)) {
            return (downloadFinished );
        }

        // First open a reference to local file for writing
        File destinationFile = new File(filename);

        // Now open a HTTPS connection to download the file
        try {
            InputStream inputstream;
            URL url = new URL(downloadUrl);

            Logger.logVerbose(ImageUtils.class, "download url: %s, path: %s", url, filename);

            // Get a trusted SSL socket
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            // Makes this TLS context the default socket factory for every later HttpsURLConnection
            // in the process, not just this one. Init with null managers uses the platform's
            // default key and trust managers.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            // open connection
            inputstream = ((HttpsURLConnection) url.openConnection()).getInputStream();
            // The cast above requires an https URL; any other scheme throws ClassCastException,
            // which the generic catch rethrows as RuntimeException.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputstream);

            // Now open a filestream for writing data to file
            fileOutputStream = new FileOutputStream(destinationFile);

            byte[] dataBuffer = new byte[1024];
            int bytesRead;
            // Here downloadFinished only records that at least one byte arrived; that decides
            // whether to retry.
            while ((bytesRead = bufferedInputStream.read(dataBuffer)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
                downloadFinished = true;
            }
            if (!downloadFinished) {
                // An empty first response reopens the URL. The extra i++ runs the loop only for i
                // = 1 and i = 3, so at most two more attempts are made, appending to the same
                // file. Setting i = 4 ends the loop after the first attempt that returns data.
                for (int i = 1; i <= 3; i++) {
                    Logger.logError(ImageUtils.class, "trying, because nothing received: %d", i);
                    i++;
                    inputstream.close();
                    inputstream = ((HttpsURLConnection) url.openConnection()).getInputStream();
                    bufferedInputStream = new BufferedInputStream(inputstream);
                    while ((bytesRead = bufferedInputStream.read(dataBuffer)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                        // data received, no further attempts
                        i = 4;
                    }
                }
            }
            fileOutputStream.close();
            inputstream.close();

            // Success is judged only by whether a file exists at filename.
            return (FileUtils.exists(filename));
        } catch (IOException e) {
            Logger.logError(ImageUtils.class, "IOException while trying to open connection to URL for file download!");
            // A partly written file would be taken for a finished download later.
            if (fileOutputStream != null) destinationFile.delete();
        } catch (Exception e) {
            // TLS setup errors and non-https URLs propagate as RuntimeException instead of
            // returning false.
            throw new RuntimeException(e);
        }

        return false;
    }

    /**
     * Download profile image from remote server and store local
     *
     * @param avatarFileName - filename for avatar to store local
     * @param avatarURL      - download url for avatar image on remote server
     * @return boolean - success or failure
     */
    public static boolean downloadImage(String avatarFileName, URL avatarURL) {
        BufferedInputStream bufferedInputStream;
        boolean downloadFinished = false;
        FileOutputStream fileOutputStream;
        InputStream inputstream;
        ByteArrayOutputStream tmpBuffer;
        File fullsizeImageFile;
        long timeStarted;

        FileStorage fileStorage = FileStorage.getInstance();

        // Without ready storage nothing is downloaded and false is returned.
        if (fileStorage.ready) {

            timeStarted = System.currentTimeMillis();

            // First open a reference to local file for writing
            fullsizeImageFile = new File(fileStorage.getFilePath(FileStorage.StorageType.IMAGE_INTERNAL, avatarFileName));

            // Now open a HTTPS connection to download the image
            try {
                Logger.logVerbose(ImageUtils.class, "download url: %s, filename: %s", avatarURL, avatarFileName);

                // Get a trusted SSL socket
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                // open connection
                inputstream = ((HttpsURLConnection) avatarURL.openConnection()).getInputStream();
                bufferedInputStream = new BufferedInputStream(inputstream);

                // Read the data into a memory buffer first
                final int BUFFER_SIZE = 50;
                tmpBuffer = new ByteArrayOutputStream(BUFFER_SIZE);

                byte[] dataBuffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = bufferedInputStream.read(dataBuffer, 0, BUFFER_SIZE)) != -1) {
                    tmpBuffer.write(dataBuffer, 0, bytesRead);
                }
                // An empty body triggers the same retry pattern as downloadFileToPath: attempts at
                // i = 1 and i = 3, each with a fresh buffer, stopping at the first non-empty body.
                if (tmpBuffer.size() == 0) {
                    for (int i = 1; i <= 3; i++) {
                        i++;
                        inputstream.close();
                        inputstream = ((HttpsURLConnection) avatarURL.openConnection()).getInputStream();
                        bufferedInputStream = new BufferedInputStream(inputstream);
                        final int BUFFERSIZE = 50;
                        tmpBuffer = new ByteArrayOutputStream(BUFFERSIZE);

                        dataBuffer = new byte[BUFFERSIZE];

                        while ((bytesRead = bufferedInputStream.read(dataBuffer, 0, BUFFERSIZE)) != -1) {
                            tmpBuffer.write(dataBuffer, 0, bytesRead);
                        }
                        if (tmpBuffer.size() != 0) {
                            break;
                        }
                    }
                }

                // The file is written even when every attempt stayed empty, but the method still
                // returns false then, because an empty file yields no resized bytes.
                fileOutputStream = new FileOutputStream(fullsizeImageFile);
                fileOutputStream.write(tmpBuffer.toByteArray());

                fileOutputStream.close();
                inputstream.close();

                if (FileUtils.exists(fullsizeImageFile)) {
                    Logger.logInfo(ImageUtils.class, "download FINISHED after %d seconds", (System.currentTimeMillis() - timeStarted) / 1000);

                    //resize here ...
                    byte[] imageBytes = resizeImageFileSquare(fullsizeImageFile.getAbsolutePath(), AppConfig.getInstance().getIntById(R.string.filesharing_image_max_edge_px));

                    if (null != imageBytes) {
                        // And as such re-store to local file
                        downloadFinished = saveBytesToFile(fullsizeImageFile.getAbsolutePath(), imageBytes);
                    } else {
                        Logger.logError(ImageUtils.class, "Resize fullsize image failed!");
                    }
                } else {
                    Logger.logError(ImageUtils.class, "Downloading fullsize image failed!");
                }

            } catch (IOException e) {
                Logger.logError(ImageUtils.class, "IOException while trying to open connection to URL for image download!");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } else {
            Logger.logError(ImageUtils.class, "Error while trying to check/build image directories!");
        }

        return (downloadFinished);

    }

    /**
     * Save array of bytes to given filesystem location
     *
     * @param filePath complete path to file to store
     * @param buffer   array with byte array to store
     * @return success or failure (file exists and is not empty)
     */
    public static boolean saveBytesToFile(String filePath, byte[] buffer) {
        FileOutputStream fileOutputStream;
        File localFile;

        if (!FileStorage.getInstance().ready) {
            return false;
        }

        localFile = new File(filePath);

        try {
            // Append false truncates an existing file, so the new bytes replace its content.
            fileOutputStream = new FileOutputStream(localFile, false);
            fileOutputStream.write(buffer);
            fileOutputStream.flush();
            fileOutputStream.close();
            fileOutputStream = null;
        } catch (FileNotFoundException e) {
            Logger.logError(ImageUtils.class, "File wasnt found! filepath: %s", localFile.getPath());
            return false;
        } catch (IOException e) {
            Logger.logError(ImageUtils.class, "Error while attempting to flush FileOutPutStream!");
            return false;
        } catch (SecurityException e) {
            Logger.logError(ImageUtils.class, "SecurityManager installed, access to file not granted!");
            return false;
        }

        Logger.logInfo(ImageUtils.class, "file saved result: %b, path: %s, size: %d", localFile.exists(), localFile.getPath(), localFile.length());
        // An empty buffer counts as failure because the written file has length 0.
        return (localFile.exists() && localFile.length() > 0);
    }

    /**
     * Load and resize image file to given dimension
     *
     * @param imageFilePath path to image file
     * @param maxDim        absolute edge dimension in pixel
     * @return byte array with binary image data
     */
    public static byte[] resizeImageFileSquare(String imageFilePath, int maxDim) {
        byte[] result = null;
        if (FileUtils.exists(imageFilePath)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            //just decode bounds
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, options);
            options.inJustDecodeBounds = false;

            options.inDither = false;

            final ImageSize imageSize = new ImageSize(options.outWidth, options.outHeight);
            final ImageSize targetImageSize = new ImageSize(maxDim, maxDim);
            // For a 3000x4000 photo and maxDim 1024 the sample is 2, giving 1500x2000 before EXIF
            // rotation; a 900x700 image keeps sample 1.
            options.inSampleSize = calculateInSampleSize(imageSize, targetImageSize);
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap srcbm = BitmapFactory.decodeFile(imageFilePath, options);
            if (null != srcbm) {
                srcbm = Bitmap.createBitmap(srcbm, 0, 0, srcbm.getWidth(), srcbm.getHeight(), getExifRotationMatrix(imageFilePath), true);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                srcbm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                result = bos.toByteArray();
            }
        } else {
            Logger.logError(ImageUtils.class, "Attempted to resize image with invalid file path: %s", imageFilePath);
        }

        return (result);
    }

    /**
     * Scales srcbm uniformly by targetSize divided by its sample size for a targetSize square,
     * then JPEG-encodes at quality 75.
     */
    private static byte[] scaleBitmapSquare(Bitmap srcbm, int targetSize) {
        byte[] result;

        final ImageSize imageSize = new ImageSize(srcbm.getWidth(), srcbm.getHeight());
        final ImageSize targetImageSize = new ImageSize(targetSize, targetSize);
        final float scale = (float) targetSize / calculateInSampleSize(imageSize, targetImageSize);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        srcbm = Bitmap.createBitmap(srcbm, 0, 0, srcbm.getWidth(), srcbm.getHeight(), matrix, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        srcbm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        result = bos.toByteArray();

        return (result);
    }

}
