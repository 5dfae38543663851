/*
 * Turns either a local image path or a content Uri into a ChatAttachment in the background. A path
 * is treated as an image, scaled and written back over the same file. A Uri goes by MIME type:
 * videos are copied byte for byte to external storage when write permission is held, or to
 * internal storage otherwise, with their duration read from metadata; images are scaled and saved
 * to a new internal jpg path. onPostExecute sends the Handler an image or video OK message with
 * the attachment, or a generic NOK message for anything else.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.bribevik.sip.MainApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.vtr.softphone.R;

/**
 * Using an assigned {@link Handler} create a new {@link ChatAttachment}.
 *
 */
public final class SendFileTask extends EventAsyncTask {

    /**
     * Must be non-null: onPostExecute sends to it without a check.
     */
    private final Handler  parent;
    /**
     * Each constructor sets exactly one of filePath and fileUri and leaves the other null;
     * createAttachment branches on which is set.
     */
    private final String   filePath;
    private final Uri      fileUri;

    public SendFileTask(final Handler parent, final String filePath) {
        this.parent = parent;
        this.filePath = filePath;
        this.fileUri = null;
    }

    public SendFileTask(final Handler parent, final Uri fileUri) {
        this.parent = parent;
        this.filePath = null;
        this.fileUri = fileUri;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return createAttachment();
    }

    @Override
    public void onPostExecute(final Object result) {
        final ChatAttachment attachment = (ChatAttachment) result;
        super.onPostExecute(attachment);

        // An attachment for which neither isImage nor isVideo holds is reported the same way as
        // null.
        if (null != attachment) {
            if (attachment.isImage()) {
                parent.sendMessage(parent.obtainMessage(UiEvent.IMAGE_ATTACHMENT_CREATE_OK.ordinal(), attachment));
                return;
            }
            if (attachment.isVideo()) {
                parent.sendMessage(parent.obtainMessage(UiEvent.VIDEO_ATTACHMENT_CREATE_OK.ordinal(), attachment));
                return;
            }
        }
        // Attachment creation failure
        parent.sendMessage(parent.obtainMessage(UiEvent.GALLERY_ATTACHMENT_CREATE_NOK.ordinal()));
    }

    private ChatAttachment createAttachment() {
        try {
            final Context ctx = MainApplication.getInstance();
            if (null != ctx) {
                final ChatAttachment ret = new ChatAttachment();

                byte[] scaledImage;
                if (null != filePath) {
                    Logger.logVerbose(this, "filePath: %s", filePath);
                    // The scaled bytes are saved back to filePath itself, replacing the source
                    // file, and the attachment is tagged image/jpeg whatever the source format
                    // was.
                    scaledImage = loadScaledImage(filePath);
                    // If saving fails, control falls through to the null return at the end.
                    if (saveImageBytes(filePath, scaledImage)) {
                        ret.path = filePath;
                        ret.mimeType = "image/jpeg";
                        ret.uploadState = ChatAttachment.TransferState.UPLOADING;
                        return ret;
                    }
                } else if (null != fileUri) {
                    Logger.logVerbose(this, "fileUri: %s", fileUri);
                    final ContentResolver contentResolver = ctx.getContentResolver();

                    final String type = contentResolver.getType(fileUri);
                    if (null != type) {
                        if (type.startsWith("video")) {
                            File vidFile;
                            // Whether WRITE_EXTERNAL_STORAGE is granted picks FileStorage's video
                            // file or its internal video file as the copy target.
                            final boolean canSaveToSdCard   = ActivityHelper.hasPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE");
                            final MimeTypeMap mimeTypes     = MimeTypeMap.getSingleton();
                            // May be null for a video type MimeTypeMap does not know.
                            final String      fileExt       = mimeTypes.getExtensionFromMimeType(type);
                            if (canSaveToSdCard) {
                                vidFile = FileStorage.getInstance().getVideoFile(fileExt);
                            } else {
                                vidFile = FileStorage.getInstance().getInternalVideoFile(fileExt);
                            }

                            final InputStream videoSteam = contentResolver.openInputStream(fileUri);

                            final BufferedInputStream bufferedInput = new BufferedInputStream(videoSteam);
                            final BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(vidFile, false));

                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            // Copies in 1 KB buffered chunks until read returns -1 at end of
                            // stream.
                            while ((len = bufferedInput.read(buf)) != -1) {
                                bufferedOutput.write(buf, 0, len);
                            }

                            // Video file is complete

                            bufferedInput.close();
                            bufferedOutput.close();
                            // Duration is read from the source Uri, not the copy; extractMetadata
                            // gives milliseconds as text, and a null or non-numeric value makes
                            // parseLong throw, which the outer catch turns into a null attachment.
                            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(ctx, fileUri);

                            ret.path = vidFile.getAbsolutePath();
                            ret.mimeType = type;
                            ret.videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            ret.uploadState = ChatAttachment.TransferState.UPLOADING;
                            return ret;
                        } else if (type.startsWith("image")) {
                            // Image Uris get an internal path requested with the jpg extension
                            // rather than a copy of the source, and are scaled before saving.
                            ret.path = FileStorage.getInstance().getInternalImagePath("jpg");
                            scaledImage = loadScaledImageFromUri(ctx, fileUri);
                            if (saveImageBytes(ret.path, scaledImage)) {
                                ret.mimeType = "image/jpeg";
                                ret.uploadState = ChatAttachment.TransferState.UPLOADING;
                                return ret;
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            // Any exception ends in a null attachment, reported as GALLERY_ATTACHMENT_CREATE_NOK.
            ex.printStackTrace();
        }
        // A Uri whose type is null or neither video nor image also ends here.
        return null;
    }

    private static byte[] loadScaledImage(final String path) {
        // The size limit is the integer read from config for filesharing_image_max_edge_px, the
        // same value the Uri path below uses.
        return ImageUtils.resizeImageFileSquare(path,
                AppConfig.getInstance().getIntById(R.string.filesharing_image_max_edge_px));
    }

    private static byte[] loadScaledImageFromUri(final Context ctx, final Uri image) {
        return ImageUtils.getResizedImageBytes(ctx,
                image,
                AppConfig.getInstance().getIntById(R.string.filesharing_image_max_edge_px));
    }

    private static boolean saveImageBytes(final String path, final byte[] imageData) {
        return ImageUtils.saveBytesToFile(path, imageData);
    }

    private void handleAttachmentResult(final ChatAttachment attachment) {
        super.onPostExecute(attachment);

        if (null != attachment) {
            if (attachment.isImage()) {
                parent.sendMessage(parent.obtainMessage(UiEvent.IMAGE_ATTACHMENT_CREATE_OK.ordinal(), attachment));
                return;
            }
            if (attachment.isVideo()) {
                parent.sendMessage(parent.obtainMessage(UiEvent.VIDEO_ATTACHMENT_CREATE_OK.ordinal(), attachment));
                return;
            }
        }
        // Attachment creation failure
        parent.sendMessage(parent.obtainMessage(UiEvent.GALLERY_ATTACHMENT_CREATE_NOK.ordinal()));
    }
}
