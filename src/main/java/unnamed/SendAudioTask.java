/*
 * Copies an audio file picked through a content Uri into app-internal storage in the background,
 * then builds a ChatAttachment with its MIME type, path, probed duration and UPLOADING state.
 * onPostExecute reports to the given Handler with a GET_AUDIO_FILE_PATH_OK message carrying the
 * attachment, or a GET_AUDIO_FILE_PATH_NOK message; with no Handler nothing is sent.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.bribevik.sip.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SendAudioTask extends EventAsyncTask {

    private final Handler parent;
    private final Uri fileUri;

    public SendAudioTask(final Handler parent, final Uri fileUri) {
        this.parent = parent;
        this.fileUri = fileUri;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return copyAudioToFile();
    }

    @Override
    public void onPostExecute(final Object result) {
        final ChatAttachment attachment = (ChatAttachment) result;
        super.onPostExecute(attachment);
        if (null != parent){
            if (attachment != null) {
                // The message code is the UiEvent ordinal, so the receiving Handler must compare
                // against ordinal() and reordering the enum changes the codes.
                parent.sendMessage(parent.obtainMessage(UiEvent.GET_AUDIO_FILE_PATH_OK.ordinal(), attachment));
            } else {
                parent.sendMessage(parent.obtainMessage(UiEvent.GET_AUDIO_FILE_PATH_NOK.ordinal()));
            }
        }
    }

    private ChatAttachment copyAudioToFile() {
        ChatAttachment ret = null;
        try {
            final Context ctx = MainApplication.getInstance();
            if (null != ctx) {
                final ContentResolver contentResolver = ctx.getContentResolver();

                final String type = contentResolver.getType(fileUri);
                // Only types starting with "audio" are copied; any other or unknown type leaves
                // ret null, which leads to the NOK message.
                if ((null != type) && type.startsWith("audio")) {

                    final MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                    // The extension comes from the MIME type, e.g. audio/mpeg gives mp3, and is
                    // null for types MimeTypeMap does not know.
                    final String fileExt = mimeTypes.getExtensionFromMimeType(type);
                    File filSend = FileStorage.getInstance().getInternalAudioFile(fileExt);

                    InputStream in = contentResolver.openInputStream(fileUri);
                    if (in != null) {
                        OutputStream out = new FileOutputStream(filSend);
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read reports no more bytes.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();
                    }


                    ret = new ChatAttachment();
                    ret.mimeType = type;
                    ret.path = filSend.getAbsolutePath();
                    // The duration is probed from the copied file, so this must follow the copy.
                    ret.audioDuration = AudioController.probeDuration(ret.path);
                    ret.uploadState = ChatAttachment.TransferState.UPLOADING;
                }
            }
        } catch (final Exception ex) {
            // Any exception, such as a failed open or write, leaves ret null and ends in the NOK
            // message.
            ex.printStackTrace();
        }
        return ret;
    }

    private void handleFileResult(final ChatAttachment attachment) {
        super.onPostExecute(attachment);
        if (null != parent){
            if (attachment != null) {
                parent.sendMessage(parent.obtainMessage(UiEvent.GET_AUDIO_FILE_PATH_OK.ordinal(), attachment));
            } else {
                parent.sendMessage(parent.obtainMessage(UiEvent.GET_AUDIO_FILE_PATH_NOK.ordinal()));
            }
        }
    }
}
