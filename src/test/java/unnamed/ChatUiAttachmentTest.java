package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.ImageGalleryActivity;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import fileshare.FileShareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatUiChatTest.waitUntil;

/**
 * An image goes up to the file-share server, comes back down on the receiving side and
 * opens in the gallery; a refused upload shows the error row.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatUiAttachmentTest {

    /**
     * The chat partner handed to ChatActivity as destination_number.
     */
    private static final String PEER = "bob@localhost";

    private Application app;
    /**
     * Stays null in tests that run without a server, which is why tearDown checks it.
     */
    private FileShareServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void pickedGalleryImageIsUploadedDownloadedByThePeerAndShownInTheGallery() throws Exception {
        // The server accepts the app's own filesharing password, so this upload succeeds.
        startServer(app.getString(R.string.filesharing_auth_pass));
        // Every test that sends from ChatActivity sets this id first; the download and
        // refused-upload tests do without it.
        AppConfig.getInstance().setStringById(R.string.google_play_instance_id, "chat-test-device");
        // the gallery app's picture, served by its provider as a content:// item
        File picture = new File(app.getCacheDir(), "gallery.jpg");
        // A small 40x30 single-colour bitmap, saved as a JPEG in the cache folder that
        // GalleryProvider serves.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.buildContentProvider(GalleryProvider.class).create("gallery");
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        chat.findViewById(R.id.attachment_gallery).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + picture.getName())));

        // the preview, and its OK
        waitUntil(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        // The preview is started only after the pick is processed, hence the wait. Its result
        // code, as its OK button set it, is fed back to the chat.
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImageGalleryActivity.class.getName(), preview.getComponent().getClassName());
        ImageGalleryActivity previewActivity = Robolectric.buildActivity(ImageGalleryActivity.class, preview).setup().get();
        previewActivity.findViewById(R.id.btnOk).performClick();
        shadowOf(chat).receiveResult(preview, shadowOf(previewActivity).getResultCode(), null);

        // The upload runs in the background: first the server holds one file, then an attachment
        // record gets its url.
        waitUntil(() -> server.getFiles().size() == 1);
        ChatAttachment[] stored = new ChatAttachment[1];
        waitUntil(() -> {
            // Keeps the last attachment that has a url; that url must start with the server's base
            // url.
            for (ChatAttachment attachment : AttachmentStore.getAttachments(app).values()) {
                if (attachment.url != null) stored[0] = attachment;
            }
            return stored[0] != null;
        });
        // The sender's local file, later compared byte for byte with the peer's copy.
        byte[] original = Files.readAllBytes(new File(stored[0].path).toPath());
        assertTrue(stored[0].url.startsWith(AppConfig.getInstance().getStringById(R.string.url_filesharing)));

        // the peer received the link: its copy is fetched from the server
        ChatMessage received = receivedImage("received-image", stored[0].url);
        // Downloads as the peer would. Reaching FINISH_DOWNLOAD is the sign that the file has been
        // written to attachment.path.
        AsyncTaskExecutor.executeOnThreadPool(new FileDownloadTask(received));
        waitUntil(() -> received.attachment.uploadState == ChatAttachment.TransferState.FINISH_DOWNLOAD);
        assertArrayEquals(original, Files.readAllBytes(new File(received.attachment.path).toPath()));

        // The gallery gets the downloaded attachment as an extra and passes once the image has
        // been loaded into its ImageView.
        Intent gallery = new Intent(app, ImageGalleryActivity.class).putExtra("extra_image_attachment", received.attachment);
        ImageGalleryActivity activity = Robolectric.buildActivity(ImageGalleryActivity.class, gallery).setup().get();
        ImageView image = activity.findViewById(R.id.ivImageView);
        waitUntil(() -> image.getDrawable() != null);
    }

    @Test
    public void recordedVoiceMessageIsSentToTheServer() throws Exception {
        startServer(app.getString(R.string.filesharing_auth_pass));
        AppConfig.getInstance().setStringById(R.string.google_play_instance_id, "chat-test-device");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        MessageDetailFragment fragment = (MessageDetailFragment) chat.getSupportFragmentManager().getFragments().get(0);
        chat.findViewById(R.id.attachment_mic).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Stop is tapped once before the take is written and again after it, then send is tapped.
        // The server must end up with exactly the 4096 bytes written.
        chat.findViewById(R.id.tvAudioRecStop).performClick();
        // what the microphone wrote, and the length the device's decoder finds in it
        String take = fragment.audioController.filePath;
        Files.write(new File(take).toPath(), new byte[4096]);
        // MediaInfo(3000, 0) gives the file a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take), new ShadowMediaPlayer.MediaInfo(3000, 0));
        chat.findViewById(R.id.tvAudioRecStop).performClick();
        chat.findViewById(R.id.tvAudioSend).performClick();

        waitUntil(() -> server.getFiles().size() == 1);
        assertEquals(4096, server.getFiles().values().iterator().next().file.length());
    }

    @Test
    public void receivedVoiceMessagePlaysFromItsRow() throws Exception {
        // No server is involved: the row plays a file already fully downloaded.
        File voice = new File(app.getFilesDir(), "voice.m4a");
        Files.write(voice.toPath(), new byte[4096]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatMessage received = new ChatMessage();
        received.messageId = "received-voice";
        received.peerJid = PEER;
        received.timestamp = System.currentTimeMillis();
        received.direction = ChatMessage3.MessageDirection.MESSAGE_INCOMING;
        received.attachment = new ChatAttachment();
        received.attachment.path = voice.getAbsolutePath();
        received.attachment.mimeType = "audio/mp4";
        received.attachment.audioDuration = 3000;
        received.attachment.uploadState = ChatAttachment.TransferState.FINISH_DOWNLOAD;

        // A plain Activity is enough as the adapter's context; no ChatActivity is set up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageListAdapter adapter = new MessageListAdapter(activity, SmileyParser.getInstance(activity), new Handler(Looper.getMainLooper()));
        adapter.items.add(received);
        // Building row 0 directly gives the view whose play control is tapped. The adapter's
        // shared player must then be playing, and it is stopped so it does not run on after the
        // test.
        View row = adapter.getView(0, null, null);
        row.findViewById(R.id.ivControl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioController.PlayerState.STATE_PLAYING, adapter.audioPlayer.playerState);
        adapter.audioPlayer.stop();
    }

    @Test
    public void recordedVideoIsSentToTheServer() throws Exception {
        startServer(app.getString(R.string.filesharing_auth_pass));
        AppConfig.getInstance().setStringById(R.string.google_play_instance_id, "chat-test-device");
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        MessageDetailFragment fragment = (MessageDetailFragment) chat.getSupportFragmentManager().getFragments().get(0);

        // what the video capture screen hands back: the camera's recording
        File recording = FileStorage.getInstance().getVideoFile("mp4");
        // 8192 bytes: the compressor's output is later recognised by having this same length.
        Files.write(recording.toPath(), new byte[8192]);
        // the device's storage as Android lays it out (public folders under the external storage)
        ShadowEnvironment.setExternalStorageDirectory(recording.getParentFile().getParentFile().getParentFile().toPath());
        fragment.onActivityResult(RequestCode.CAPTURE_VIDEO.ordinal(), Activity.RESULT_OK,
                new Intent().putExtra("video_path", recording.getAbsolutePath()));
        // the compressor's copy, and what the device's decoder reads from it
        File copy = null;
        // Polls the recording's folder for up to about five seconds for another file of the same
        // size. If none appears, copy stays null and the next line throws.
        for (int i = 0; i < 500 && copy == null; i++) {
            for (File f : recording.getParentFile().listFiles()) {
                if (!f.equals(recording) && f.length() == recording.length()) copy = f;
            }
            Thread.sleep(10);
        }
        DataSource source = DataSource.toDataSource(copy.getAbsolutePath());
        // The MIME type and the 3000 ms duration are registered once the copy exists, since the
        // metadata is keyed by its path.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        waitUntil(() -> server.getFiles().size() == 1);
        // The server keeps the upload's content type, which must be video/mp4.
        assertEquals("video/mp4", server.getFiles().values().iterator().next().contentType);
    }

    @Test
    public void aLinkTheServerDoesNotHaveEndsInTheDownloadErrorWithNoFile() throws Exception {
        // A url under the server that names no stored file.
        startServer(app.getString(R.string.filesharing_auth_pass));
        ChatMessage received = receivedImage("received-missing",
                AppConfig.getInstance().getStringById(R.string.url_filesharing) + "/missing");

        AsyncTaskExecutor.executeOnThreadPool(new FileDownloadTask(received));
        waitUntil(() -> received.attachment.uploadState == ChatAttachment.TransferState.ERROR_DOWNLOAD);
        // A failed download leaves no file at attachment.path.
        assertFalse(new File(received.attachment.path).exists());
    }

    @Test
    public void refusedUploadShowsTheErrorRow() throws Exception {
        // A wrong password makes the server refuse the upload.
        startServer("another-password");
        ChatMessage sent = outgoingImage();

        // The CREATE upload must end in ERROR_UPLOAD with nothing stored on the server.
        AsyncTaskExecutor.executeOnThreadPool(new FileUploadTask(sent, FileUploadTask.UploadAction.CREATE));
        waitUntil(() -> sent.attachment.uploadState == ChatAttachment.TransferState.ERROR_UPLOAD);
        assertTrue(server.getFiles().isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageListAdapter adapter = new MessageListAdapter(activity, SmileyParser.getInstance(activity), new Handler(Looper.getMainLooper()));
        adapter.items.add(sent);
        View row = adapter.getView(0, null, null);
        // The row for a message in ERROR_UPLOAD is bound to the error view holder, found through
        // the row's tag.
        assertTrue(row.getTag() instanceof AttachmentErrorViewHolder);
    }

    @Test
    public void sharedContactCardIsSentAndShownAsCard() throws Exception {
        AppConfig.getInstance().setStringById(R.string.google_play_instance_id, "chat-test-device");
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        MessageDetailFragment fragment = (MessageDetailFragment) chat.getSupportFragmentManager().getFragments().get(0);

        // what ChooseContactActivity hands back for the picked contact
        ContactRecord contact = new ContactRecord();
        contact.name = "Carol Card";
        ContactPhone phone = new ContactPhone();
        phone.number = "+49 301 0000 3";
        contact.phones.add(phone);
        // The contact goes back as the CONTACT_CHOOSE_RESULT extra of a SHARE_CONTACT result.
        fragment.onActivityResult(RequestCode.SHARE_CONTACT.ordinal(), Activity.RESULT_OK,
                new Intent().putExtra("CONTACT_CHOOSE_RESULT", contact));

        ListView list = chat.findViewById(android.R.id.list);
        // Scans the list for the first contact-card row and passes once its text holds the
        // contact's name. While that row lacks the name, the wait goes on.
        waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row != null && row.getTag() instanceof ContactViewHolder) {
                    return ((TextView) row.findViewById(R.id.tvText)).getText().toString().contains("Carol Card");
                }
            }
            return false;
        });
    }

    /** The gallery app's provider: serves the files of the app's cache folder as content:// items. */
    public static final class GalleryProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Opens the cache file named by the URI's last path segment, read-only; a missing file
         * throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile do work; query and the write methods return null or 0.
         */
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Each server gets a new temporary folder and the app's filesharing user with the given
     * password. start() returns the url the app then uploads to.
     */
    private void startServer(String password) throws Exception {
        File dir = Files.createTempDirectory("fileshare").toFile();
        server = new FileShareServer(0, dir, app.getString(R.string.filesharing_auth_user), password);
        AppConfig.getInstance().setStringById(R.string.url_filesharing, server.start());
    }

    /** An incoming image message holding a link, stored as the chat stores it. */
    private ChatMessage receivedImage(String id, String url) {
        ChatMessage received = new ChatMessage();
        received.messageId = id;
        received.peerJid = "alice@localhost";
        received.timestamp = System.currentTimeMillis();
        received.direction = ChatMessage3.MessageDirection.MESSAGE_INCOMING;
        received.attachment = new ChatAttachment();
        // fileId equals the message id, and MANUAL_DOWNLOAD leaves the attachment waiting for a
        // download. Message and attachment are stored before any task runs.
        received.attachment.fileId = received.messageId;
        received.attachment.mimeType = "image/jpeg";
        received.attachment.url = url;
        // The path where the download will write; nothing is there yet.
        received.attachment.path = FileStorage.getInstance().getInternalImagePath("jpg");
        received.attachment.uploadState = ChatAttachment.TransferState.MANUAL_DOWNLOAD;
        MessageStore.insertMessage(app, received);
        AttachmentStore.insertAttachment(app, received.attachment);
        return received;
    }

    private ChatMessage outgoingImage() throws Exception {
        // The JPEG is written to a fresh internal image path. The message built around it has no
        // id and is not stored.
        String path = FileStorage.getInstance().getInternalImagePath("jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ChatMessage message = new ChatMessage();
        message.peerJid = PEER;
        message.timestamp = System.currentTimeMillis();
        message.direction = ChatMessage3.MessageDirection.MESSAGE_OUTGOING;
        message.readStatus = ChatMessage3.MessageRead.READ;
        message.attachment = new ChatAttachment();
        message.attachment.path = path;
        message.attachment.mimeType = "image/jpeg";
        return message;
    }
}
