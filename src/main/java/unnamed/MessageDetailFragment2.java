/*
 * Drives a group chat screen. It lists a room's messages, keeps a typed draft, and sends text,
 * emoji, contacts, locations, images, videos and recorded or picked audio to the room through
 * XmppManager. Work done off the main thread, such as loading messages, preparing files and
 * reading audio, posts its outcome back to MessageHandler as a UiEvent ordinal, and that handler
 * updates the fragment's fields and views. Pickers and capture screens return through
 * onActivityResult, keyed by RequestCode ordinals, and event-bus notifications arrive in the
 * onEventMainThread overloads. pendingAttachment, cameraImagePath, the selection fields and the
 * scroll flags are shared across these paths, so a value set by one callback is consumed by
 * another, and onCreate must run first because it reads the room id every later step uses.
 */
package unnamed;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import static org.jivesoftware.smack.util.StringUtils.maybeToString;
import static unnamed.ActivityHelper.checkAndRequestPermission;
import static unnamed.ActivityHelper.checkAndRequestPermissions;
import static unnamed.DeviceUtils.getNavigationBarHeight;
import static unnamed.DeviceUtils.getStatusBarHeight;
import static unnamed.DeviceUtils.isNetworkConnected;
import static unnamed.FileUtils.exists;
import static unnamed.FileUtils.isReadable;
import static unnamed.AsyncTaskExecutor.executeOnThreadPool;
import static unnamed.UiUtils.hideKeyboardFromView;
import static unnamed.UiUtils.setClickListeners;
import static unnamed.UiUtils.showKeyboardForView;
import static unnamed.ValueChecks.hasListItems;
import static unnamed.ValueChecks.hasText;
import static unnamed.ValueChecks.isEmptyText;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bribevik.sip.event.FileLoaderFinish;
import com.bribevik.sip.event.ImageLoaderFinish;
import com.bribevik.sip.event.InsertEmoticon;
import com.bribevik.sip.event.MessageDeleted;
import com.bribevik.sip.event.UpdateGroupChat;
import com.bribevik.sip.gui.activities.ChooseContactActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;
import com.bribevik.sip.gui.activities.ImageGalleryActivity;
import com.bribevik.sip.gui.activities.MapActivity;
import com.bribevik.sip.gui.activities.VideoCaptureActivity;
import com.bribevik.sip.gui.widget.viewpager.ViewPagerTabImageButton;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.events.XmppUpdateGroupPresenceEvent;
import com.bribevik.xmpp.events.XmppUpdateRoomDescriptionEvent;
import com.bribevik.xmpp.events.XmppUpdateVCardEvent;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vtr.softphone.R;

import unnamed.AccountManager2.NotificationType;
import unnamed.FileUploadTask.UploadAction;
import unnamed.ChatAttachment.TransferState;
import unnamed.ChatMessage3.MessageState;

/**
 * Serves as its own listener for input text changes, clicks on the compose and attachment
 * controls, list scrolling and the audio seek bar, so all those callbacks work on the fields below
 * directly.
 */
public class MessageDetailFragment2 extends ProgressFragment implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Marker written into both the fragment's and the adapter's selectedPosition when no message
     * is selected.
     */
    private static final int noSelection = -1;
    /**
     * Number of rows from the top at which scrolling upward requests older messages;
     * restoreScrollPosition also adds it when landing after such a load.
     */
    private static final int loadMoreThreshold = 4;
    /**
     * Set when the user scrolls upward and cleared on scrolling back down past the threshold or on
     * sending; while set, loader-finished events do not pull the list to the bottom.
     */
    private boolean userScrolledUp;
    private String groupChatId;
    private String groupChatName;
    private ImageLoader imageLoader;
    public ChatInputController2 views;
    public ChatMessageAdapter adapter;
    public GroupChatActivity activity;
    public AudioController audioPlayer;
    public Context appContext;
    /**
     * Position of the long-pressed message, kept in step with adapter.selectedPosition and shifted
     * when older messages are prepended.
     */
    private int selectedPosition = noSelection;
    private ListView listView = null;
    private SmileyParser emojiManager = null;
    /**
     * Last measured soft keyboard height in pixels; zero or less means the keyboard is treated as
     * closed.
     */
    private int keyboardHeight = 0;
    /**
     * Emoji panel height, persisted under prefs_smiley_container_height. It only grows, keeping
     * the largest keyboard height seen, and zero means none has been measured yet.
     */
    private int smileyContainerHeight = 0;
    private int statusBarHeight = 0;
    private int navigationBarHeight = 0;
    /**
     * First visible row from the previous onScroll call, compared with the new one to tell the
     * scroll direction.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * True while an older-page load is running; it blocks further loads and tells MESSAGES_LOAD_OK
     * to restore the scroll position instead of jumping to the bottom.
     */
    private boolean loadingOlderMessages = false;
    /**
     * Set once a load returns no messages, after which scrolling upward stops requesting older
     * pages.
     */
    private boolean allMessagesLoaded = false;
    public View selectedView = null;
    /**
     * True during touch scrolling or flinging, as reported by onScrollStateChanged.
     */
    private boolean scrolling = false;
    /**
     * Row count captured before an older-page load, used by restoreScrollPosition to work out how
     * many rows were added.
     */
    private int previousCount = 0;
    /**
     * Receives UiEvent messages from background tasks, the emoji tabs and the audio controller; it
     * holds the fragment only weakly.
     */
    public final Handler handler = new MessageHandler(this);
    /**
     * Attachment waiting to be sent. MessageHandler sets it; sendChatMessage or the audio send
     * button consumes it; a non-OK activity result drops it.
     */
    private ChatAttachment pendingAttachment = null;
    /**
     * File the camera app writes into for CAPTURE_IMAGE; it is read when the result arrives and
     * then reset to null.
     */
    private String cameraImagePath = null;
    /**
     * Remembers a smiley button press made while the keyboard was open, so the panel is shown only
     * after checkKeyboardState sees the keyboard closed.
     */
    private boolean emojiPanelRequested = false;
    /**
     * One icon per emoji pager page; the array length also sets the page count.
     */
    private final int[] emojiTabIcons = {
            R.drawable.emoji_recent,
            R.drawable.emoji_smiley,
            R.drawable.emoji_flower,
            R.drawable.emoji_bell,
            R.drawable.emoji_car,
            R.drawable.emoji_symbols
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // The host must be a GroupChatActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (GroupChatActivity) requireActivity();
        appContext = activity.getApplicationContext();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Raw list of members to invite, passed on unchanged to InviteMembersTask.
            ArrayList tempListToInvite = bundle.getParcelableArrayList("extra_members_to_invite");
            groupChatId = bundle.getString("extra_group_chat");
            groupChatName = bundle.getString("extra_group_chat_name");
            // Without a room id the screen cannot work, so the host is closed and the rest of
            // onCreate, including reading the stored panel height, is skipped.
            if (isEmptyText(groupChatId)) {
                activity.finish();
                return;
            }
            // With no name passed in, the stored room description is used, else the cached room
            // subject.
            if (isEmptyText(groupChatName)) {
                TimedEntry group = RoomDatabase.getGroup(activity, groupChatId);
                // When both the description and the subject are empty, groupChatName stays empty,
                // and refreshGroupInfo then leaves the subtitle as it is.
                groupChatName = (group != null && hasText(group.description)) ? group.description : ContactRoomCache.getInstance().getSubject(groupChatId);
            }
            // Registers this room as the active group chat with AccountManager2; onPause clears it
            // and onResume sets it again.
            AccountManager2.getInstance().setActiveChat(NotificationType.GROUP_CHAT, groupChatId);
            if (hasListItems(tempListToInvite)) {
                // The invitation runs on the thread pool and reports to handler.
                executeOnThreadPool(new InviteMembersTask(handler, tempListToInvite, groupChatId));
            }
        }
        AppConfig appConfig = AppConfig.getInstance();
        // Stays zero until a keyboard height has been stored; onActivityCreated uses that to
        // decide whether to open the keyboard.
        smileyContainerHeight = appConfig.prefs.getInt("prefs_smiley_container_height", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_message_detail, container, false);
        setupToolbar(view);
        progressBar = view.findViewById(R.id.toolbarProgress);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            ActivityHelper.setupActionBarBack((AppCompatActivity) getActivity());
        }
        // Wraps the inflated layout's compose, emoji, attachment and audio views; every later use
        // of views depends on this assignment.
        views = new ChatInputController2(view, this);
        emojiManager = SmileyParser.getInstance(appContext);
        emojiManager.setSmileySize(appContext, 23, activity.getWindowManager());
        // All three calls route clicks to onClick, which switches on the view id.
        setClickListeners(this, views.sendButton, views.smileyButton, views.smileyDeleteButton, views.chatText);
        setClickListeners(this, views.controlClickContainer, views.attachmentClickContainer, views.smileyClickContainer);
        setClickListeners(this, views.playStopButton, views.recStopButton, views.sendAudioButton);
        // Text changes reach the TextWatcher methods below, which switch the send button between
        // send and attachment modes.
        views.chatText.addTextChangedListener(this);
        // Of the seek bar callbacks only onStopTrackingTouch acts, seeking the audio player when
        // the user releases the bar.
        views.audioProgressBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
        // The adapter is built only here, after onCreate has set groupChatId and activity;
        // MessageHandler and the event methods read and change its items.
        adapter = new ChatMessageAdapter(activity, emojiManager, handler, groupChatId);
        listView.setAdapter(adapter);

        // Taps and long presses go to the private handlers below; a long press selects a message
        // and starts the action mode.
        listView.setOnItemClickListener((parent, view, position, id) -> MessageDetailFragment2.this.onListItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener(
                (parent, view, position, id) -> MessageDetailFragment2.this.onListItemLongClick(parent, view, position, id));

        listView.setScrollingCacheEnabled(false);
        listView.setDrawingCacheEnabled(true);
        listView.setSmoothScrollbarEnabled(false);
        listView.setOnScrollListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The bar heights are measured once and subtracted in every checkKeyboardState call.
        statusBarHeight = getStatusBarHeight(appContext);
        navigationBarHeight = getNavigationBarHeight(appContext);
        // Every layout pass re-measures the keyboard, so the emoji panel height and visibility
        // follow it.
        views.chatMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkKeyboardState());
        views.chatText.requestFocus();

        if (activity.getCurrentFocus() != null) {
            // With no stored panel height the keyboard is opened, letting checkKeyboardState
            // measure and store its height; once a height is known the keyboard starts hidden.
            if (smileyContainerHeight == 0) {
                showKeyboardForView(appContext, activity.getCurrentFocus());
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        if (hasText(groupChatId)) {
            AppConfig appConfig = AppConfig.getInstance();
            // The draft saved by onPause under "outline" plus the room id is restored with smileys
            // rendered and the cursor placed at its end.
            String outlineText = appConfig.prefs.getString("outline" + groupChatId, "");
            if (hasText(outlineText)) {
                views.chatText.setText(emojiManager.addSmileys(appContext, outlineText));
                views.chatText.setSelection(views.chatText.getText().length());
            }
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // The pager gets one SmileyFragment per icon and the tab strip one tinted tab per icon;
        // the tabs post their events to handler.
        EmojiPagerAdapter emojiPagerAdapter = new EmojiPagerAdapter(fm);
        views.smileyViewPager.setAdapter(emojiPagerAdapter);
        views.smileyViewPager.setPageMargin(0);
        EmojiTabFactory emojiTabFactory = new EmojiTabFactory();
        views.smileyTabs.setAdapter(emojiTabFactory);
        views.smileyTabs.setViewPager(views.smileyViewPager);
        views.smileyTabs.setHandler(handler);
        AppConfig appConfig = AppConfig.getInstance();
        String str = appConfig.prefs.getString("prefs_favorite_emojis", null);
        // Opens the first page when prefs_favorite_emojis holds text, otherwise the second.
        if (hasText(str)) {
            views.smileyViewPager.setCurrentItem(0);
        } else {
            views.smileyViewPager.setCurrentItem(1);
        }
    }

    private void onListItemClick(AdapterView parent, View view, int position, long id) {
        // While a message is selected, any tap only ends the action mode and clears the selection.
        if (selectedView != null) {
            activity.finishActionMode();
            clearSelection();
        } else {
            ChatMessageAdapter adapter = this.adapter;
            ChatMessage2 chatMessage2 = adapter.getItemAt(position);
            // Null, blank and non-message rows ignore taps.
            if (chatMessage2 == null || ChatMessageAdapter.isBlank(chatMessage2)
                    || ChatMessageAdapter.isNonMessage(chatMessage2)) {
                return;
            }
            if (chatMessage2.attachment != null) {
                // Failed or manual downloads are posted to the adapter's eventHandler as
                // RELOAD_ATTACHMENT and failed uploads as REUPLOAD_ATTACHMENT; an attachment in
                // FILE_NOT_EXISTS state ignores the tap.
                if (chatMessage2.attachment.uploadState == TransferState.ERROR_DOWNLOAD
                        || chatMessage2.attachment.uploadState == TransferState.MANUAL_DOWNLOAD) {
                    adapter.eventHandler.sendMessage(adapter.eventHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT
                            .ordinal(), chatMessage2));
                } else if (chatMessage2.attachment.uploadState == TransferState.ERROR_UPLOAD) {
                    adapter.eventHandler.sendMessage(adapter.eventHandler.obtainMessage(UiEvent.REUPLOAD_ATTACHMENT
                            .ordinal(), chatMessage2));
                } else if (chatMessage2.attachment.uploadState != TransferState.FILE_NOT_EXISTS) {
                    if (chatMessage2.attachment.hasLocation()) {
                        // A location opens in any app handling geo URIs; for latitude 52.5 and
                        // longitude 13.4 the URI is geo:0,0?q=52.5,13.4&z=23, where q places the
                        // marker and z sets the zoom.
                        String geoUri = "geo:0,0?" + "q=" + chatMessage2.attachment.latitude.doubleValue() + "," + chatMessage2.attachment.longitude.doubleValue() + "&" + "z=" + 23;
                        adapter.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
                    } else if (!exists(chatMessage2.attachment.path)) {
                        adapter.eventHandler.sendMessage(adapter.eventHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT
                                .ordinal(), chatMessage2));
                    } else if (!isReadable(chatMessage2.attachment.path)) {
                        checkAndRequestPermission(adapter.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCode.ASK_STORAGE_PERMISSION);
                    } else {
                        if (chatMessage2.attachment.isImage()) {
                            // Images open in the in-app gallery, which receives the attachment as
                            // an extra.
                            Intent intent = new Intent(adapter.activity, ImageGalleryActivity.class);
                            intent.putExtra("extra_image_attachment", chatMessage2.attachment);
                            adapter.activity.startActivity(intent);
                        } else if (chatMessage2.attachment.isVideo() && hasText(chatMessage2.attachment.path)) {
                            // Videos go to an external player through a content URI with read
                            // permission granted, and a toast appears when no app can handle the
                            // intent.
                            Uri videoUri = FileUtils.getUri(adapter.activity, chatMessage2.attachment.path);
                            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                            videoIntent.setDataAndType(videoUri, "video/*");
                            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (ActivityHelper.isIntentResolvable(adapter.activity, videoIntent)) {
                                adapter.activity.startActivity(videoIntent);
                            } else {
                                Toast.makeText(adapter.activity, R.string.error_opening_video_player, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean onListItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning true consumes the long press, so no tap follows it.
        selectAttachmentView(view, position);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so statuses and titles catch up with changes made while paused;
        // the full message load answers with MESSAGES_LOAD_OK.
        refreshGroupInfo();
        executeOnThreadPool(new LoadMessagesTask(handler, maybeToString(groupChatId)));
        AccountManager2.getInstance().setActiveChat(NotificationType.GROUP_CHAT, groupChatId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current input as the room's draft, even an empty one, which onActivityCreated
        // then treats as having no draft.
        if (views.chatText.getText() != null && hasText(groupChatId)) {
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.prefsEditor.putString("outline" + groupChatId, views.chatText.getText()
                    .toString()).apply();
        }
        // The room stops being the active chat while the screen is not in front.
        AccountManager2.getInstance().clearActiveChat(NotificationType.GROUP_CHAT);
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executeOnThreadPool(new DeleteMessagesTask(maybeToString(groupChatId), true));
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        // Deletes any recording not yet sent and stops the recorder panel's controller before
        // dropping it.
        if (audioPlayer != null) {
            audioPlayer.deleteRecording();
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (adapter != null) {
            adapter.audioPlayer.stop();
            adapter.audioPlayer = null;
        }
        System.gc();
    }

    private void observeKeyboardHeight() {
        views.chatMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkKeyboardState());
    }

    // Derives the soft keyboard height from the visible frame and remembers the largest one for the smiley panel.
    private void checkKeyboardState() {
        Rect visibleDisplayFrame = new Rect();
        views.chatMainLayout.getWindowVisibleDisplayFrame(visibleDisplayFrame);
        // Root view height minus the visible frame height minus both system bars. For a 2000 px
        // root, a 1200 px visible frame, a 60 px status bar and a 100 px navigation bar the
        // keyboard is 640 px; with no keyboard the result is zero or below.
        keyboardHeight = views.chatMainLayout.getRootView().getHeight() - (visibleDisplayFrame.bottom - visibleDisplayFrame.top)
                - statusBarHeight - navigationBarHeight;
        // Only larger heights are stored, so the panel keeps the biggest keyboard size seen,
        // across runs as well.
        if (smileyContainerHeight < keyboardHeight) {
            smileyContainerHeight = keyboardHeight;
            AppConfig.getInstance().prefsEditor.putInt("prefs_smiley_container_height",
                    keyboardHeight).apply();

        }
        // The open keyboard and the emoji panel are never shown together; a deferred panel request
        // is served only once the keyboard has closed.
        if (keyboardHeight > 0) {
            if (views.isSmileyVisible()) {
                views.setSmileyVisible(false);
            }
        } else if (emojiPanelRequested) {
            emojiPanelRequested = false;
            views.setSmileyVisible(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id; items of the attachment menu hide the menu before
        // acting.
        switch (v.getId()) {
            case R.id.etChatText:
                // Tapping the input scrolls to the newest message once the keyboard has changed
                // the layout.
                scheduleScrollToBottom();
                break;
            case R.id.ivAddSmiley:
                if (!views.isSmileyVisible()) {
                    // With the keyboard open the panel is deferred: emojiPanelRequested is set and
                    // the keyboard hidden, and checkKeyboardState shows the panel on the next
                    // layout pass without the keyboard.
                    if (keyboardHeight > 0) {
                        emojiPanelRequested = true;
                        if (activity.getCurrentFocus() != null) {
                            hideKeyboardFromView(activity.getApplicationContext(), activity.getCurrentFocus());
                        }
                    } else {
                        views.setSmileyVisible(true);
                    }
                } else {
                    // Closing the panel brings the keyboard back for the focused view.
                    views.setSmileyVisible(false);
                    if (activity.getCurrentFocus() != null) {
                        showKeyboardForView(appContext, activity.getCurrentFocus());
                    }
                }
                scheduleScrollToBottom();
                break;
            case R.id.ivSend:
                // In attachment mode the button opens the attachment menu instead of sending;
                // afterTextChanged turns that mode on only when attachments are enabled and the
                // input is empty.
                if (views.attachmentMode) {
                    if (!views.isAttachmentMenuVisible()) {
                        views.showAttachmentMenu();
                    }
                } else if (isEmptyText(views.chatText.getText())) {
                    // Empty input is flagged on the field; afterTextChanged clears the error as
                    // soon as text is typed.
                    views.chatText.setError(getText(R.string.messages_no_text));
                } else {
                    // A text message can also pick up a pending media attachment inside
                    // sendChatMessage.
                    ChatMessage2 pendingMessage = createChatMessage();
                    pendingMessage.body = views.chatText.getText()
                            .toString();
                    sendChatMessage(pendingMessage, UploadAction.CREATE);
                }
                break;
            case R.id.attachment_click_container:
            // Taps outside the menu or on its cancel item only close it.
            case R.id.attachment_cancel:
            case R.id.llControlClickContainer:
            case R.id.llSmileyClickContainer:
                views.hideAttachmentMenu();
                break;
            case R.id.attachment_gallery:
                views.hideAttachmentMenu();
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    if (AppConfig.getInstance().isEnableImageAttachments() && AppConfig.getInstance().isEnableVideoAttachments()) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    } else if (AppConfig.getInstance().isEnableImageAttachments()) {
                        intent.setType("image/*");
                    } else if (AppConfig.getInstance().isEnableVideoAttachments()) {
                        intent.setType("video/*");
                    } else {
                        break;
                    }
                    startActivityForResult(intent, RequestCode.GALLERY_IMAGE_VIDEO.ordinal());
                    // DELAY_SERVICE_END is posted on the event bus after launching an external
                    // picker; the audio picker and the camera launch post the same event.
                    EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
                } catch (Exception e) {
                    // A launch failure, such as no app handling the intent, is logged and shown as
                    // a toast.
                    Logger.logErrorDetailed(this, e, getString(R.string.file_sharing_failure));
                    Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.attachment_audio:
                views.hideAttachmentMenu();
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    startActivityForResult(intent, RequestCode.GALLERY_AUDIO.ordinal());
                    EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
                } catch (Exception e) {
                    Logger.logErrorDetailed(this, e, getString(R.string.file_sharing_failure));
                    Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.attachment_location:
                views.hideAttachmentMenu();
                // The map opens only when location permission is already granted; otherwise the
                // request is made and the clicked view is kept in pendingView.
                if (checkAndRequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, RequestCode.ASK_LOCATION_PERMISSION)) {
                    Intent intent = new Intent(activity, MapActivity.class);
                    startActivityForResult(intent, RequestCode.GET_LOCATION.ordinal());
                    return;
                }
                pendingView = v;
                break;
            case R.id.attachment_mic:
                views.hideAttachmentMenu();
                if (checkAndRequestPermission(activity, Manifest.permission.RECORD_AUDIO, RequestCode.ASK_MICROPHONE_PERMISSION)) {
                    // The recorder panel is opened through the handler as
                    // ATTACHMENT_AUDIO_RECORDER.
                    handler.sendEmptyMessage(UiEvent.ATTACHMENT_AUDIO_RECORDER.ordinal());
                    return;
                }
                pendingView = v;
                break;
            case R.id.attachment_contact:
                views.hideAttachmentMenu();
                // Contact sharing needs no permission; the chosen contact comes back as
                // SHARE_CONTACT.
                Intent intent = new Intent(activity, ChooseContactActivity.class);
                intent.putExtra("extra_share_contact", true);
                startActivityForResult(intent, RequestCode.SHARE_CONTACT.ordinal());
                return;
            case R.id.attachment_video:
                views.hideAttachmentMenu();
                // Video capture needs camera, storage and microphone permissions together; the
                // recorded file path comes back in the result's video_path extra.
                if (checkAndRequestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, RequestCode.ASK_CAMERA_PERMISSION)) {
                    Intent VCintent = new Intent(activity, VideoCaptureActivity.class);
                    startActivityForResult(VCintent, RequestCode.CAPTURE_VIDEO.ordinal());
                } else {
                    pendingView = v;
                }
                break;
            case R.id.attachment_camera:
                views.hideAttachmentMenu();
                if (checkAndRequestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, RequestCode.ASK_CAMERA_PERMISSION)) {
                    try {
                        // A fresh jpg path is reserved before launching; the camera app writes
                        // there through EXTRA_OUTPUT with read and write grants on the URI, and
                        // CAPTURE_IMAGE reads the file back.
                        cameraImagePath = FileStorage.getInstance().getImagePath("jpg", true);
                        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(activity, cameraImagePath));
                        imageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // resolveActivity returns null when no camera app exists, in which case a
                        // toast is shown instead.
                        if (imageIntent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivityForResult(imageIntent, RequestCode.CAPTURE_IMAGE.ordinal());
                            EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast
                                    .LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        Logger.logErrorDetailed(this, e, getString(R.string.file_sharing_failure));
                        Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast
                                .LENGTH_SHORT)
                                .show();
                    }
                } else {
                    pendingView = v;
                }
                break;
            case R.id.smileyTabsDelete:
                // The emoji delete tab sends a delete key press to the input, removing the
                // character before the cursor as the keyboard's backspace would.
                views.chatText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent
                        .KEYCODE_DEL));
                break;
            case R.id.tvAudioPlayStop:
                // Playback starts only while neither playing nor recording; play(null) plays the
                // controller's current recording.
                if (audioPlayer.playerState != AudioController.PlayerState.STATE_PLAYING &&
                        audioPlayer.recorderState == AudioController.RecorderState.STATE_STOPPED) {
                    views.audioProgressBar.setEnabled(true);
                    views.audioProgressBar.setProgress(0);
                    views.setAudioButtonsVisible(true, false, true);
                    views.playStopButton.setText(R.string.message_detail_audio_stop);
                    views.audioStatusText.setText(R.string.message_detail_audio_playing);
                    views.audioStatusText.setTextColor(Color.RED);
                    audioPlayer.play(null);
                } else if (audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING &&
                        audioPlayer.recorderState == AudioController.RecorderState
                                .STATE_STOPPED) {
                    // Stopping during playback sets the state to COMPLETED, rewinds the seek
                    // position to zero and restores the idle buttons and status.
                    audioPlayer.playerState = AudioController.PlayerState.STATE_COMPLETED;
                    views.audioProgressBar.setProgress(0);
                    views.setAudioButtonsVisible(true, false, true);
                    views.audioStatusText.setText(R.string.message_detail_audio_pre_play);
                    views.applyAudioTextColor();
                    audioPlayer.seekPosition = 0;
                }
                break;
            case R.id.tvAudioRecStop:
                // Recording starts when neither playing nor recording; a controller whose recorder
                // is in STOPPED state is reset first.
                if (audioPlayer.playerState != AudioController.PlayerState.STATE_PLAYING && audioPlayer.recorderState !=
                        AudioController.RecorderState.STATE_RECORDING) {
                    if (audioPlayer.recorderState == AudioController.RecorderState.STATE_STOPPED) {
                        audioPlayer.reset();
                    }
                    audioPlayer.startRecording();
                    views.setAudioButtonsVisible(false, true, false);
                    views.recStopButton.setText(R.string.message_detail_audio_stop);
                    views.audioStatusText.setText(R.string.message_detail_audio_recording);
                    views.audioStatusText.setTextColor(Color.RED);
                    views.audioProgressBar.setEnabled(false);
                } else if (audioPlayer.playerState != AudioController.PlayerState.STATE_PLAYING) {
                    audioPlayer.stopRecording(true);
                    views.setAudioButtonsVisible(true, false, true);
                    views.recStopButton.setText(R.string.message_detail_audio_rec);
                    views.audioStatusText.setText(R.string.message_detail_audio_pre_play);
                    views.applyAudioTextColor();
                }
                break;
            case R.id.tvAudioSend:
                // Sending acts only when the panel is open, recording has stopped, a file path
                // exists and its duration is positive.
                if (views.audioContainer.getVisibility() == View.VISIBLE) {
                    String filePath = audioPlayer.filePath;
                    int duration = audioPlayer.getPlayerDuration();
                    if (audioPlayer.recorderState == AudioController.RecorderState.STATE_STOPPED &&
                            hasText(filePath) && duration > 0) {
                        // The controller is released and the panel closed before sending, so the
                        // next opening creates a new controller.
                        audioPlayer.stop();
                        audioPlayer = null;
                        views.setAudioPanelVisible(false);
                        // A file picked through GALLERY_AUDIO is already the pending attachment
                        // and is sent as is; otherwise the recording becomes the attachment.
                        if (pendingAttachment == null) {
                            pendingAttachment = buildAudioAttachment(filePath, duration);
                        }
                        if (pendingAttachment != null && pendingAttachment.isAudio()) {
                            ChatMessage2 pendingMessage = createChatMessage();
                            pendingMessage.attachment = pendingAttachment;
                            sendChatMessage(pendingMessage, UploadAction.CREATE);
                        }
                    }
                }
        }
    }

    private void selectAttachmentView(View view, int position) {
        // Blank rows cannot be selected. The previously selected row view is deselected, and the
        // fragment and the adapter both record the new position.
        if (adapter != null) {
            ChatMessage2 chatMessage2 = adapter.getItemAt(position);
            if (!ChatMessageAdapter.isBlank(chatMessage2)) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = view;
                selectedView.setSelected(true);
                adapter.selectedPosition = position;
                selectedPosition = position;
                if (activity != null) {
                    GroupChatActivity groupActivity = activity;
                    // A running action mode is finished with suppressDeselect set, and
                    // selectedMessage is assigned before a new action mode is started for the
                    // chosen message.
                    if (groupActivity.actionModeActive) {
                        groupActivity.suppressDeselect = true;
                        groupActivity.finishActionMode();
                    }
                    groupActivity.selectedMessage = chatMessage2;
                    groupActivity.actionMode = groupActivity.startActionMode(groupActivity.new ActionModeCallback());
                }
            }
        }
    }

    private void scheduleScrollToBottom() {
        // The scroll runs 200 ms later, after the keyboard or panel changes made by the same
        // click; any failure is printed and ignored.
        try {
            listView.postDelayed(() -> scrollToBottomNow(), 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToBottomNow() {
        // Targets the row count, one past the last index, and scrolls smoothly rather than
        // jumping.
        listView.smoothScrollToPosition(listView.getCount());
    }

    private void clearSavedDraft() {
        // An empty draft is written only when a non-empty one is stored, avoiding needless
        // preference writes.
        if (hasText(groupChatId)) {
            AppConfig appConfig = AppConfig.getInstance();
            if (hasText(appConfig.prefs.getString("outline" + groupChatId, ""))) {
                appConfig.prefsEditor.putString("outline" + groupChatId, "").apply();
            }
        }
    }

    /**
     * Sends a message to the room and resets the compose state; a null message is replaced by a
     * fresh one from createChatMessage.
     */
    private void sendChatMessage(ChatMessage2 chatMsg, int action) {
        ChatAttachment chatAttachment;
        ChatMessage2 messageToSend = (chatMsg != null) ? chatMsg : createChatMessage();
        boolean hasAttachmentToSend = messageToSend.attachment != null && messageToSend.attachment.isMedia();
        boolean hasPendingAttachment = (pendingAttachment != null) && pendingAttachment.isMedia();
        // A pending media attachment is added to a message that has none of its own, except for
        // UPDATE, where the message is resent with its existing attachment.
        if (!hasAttachmentToSend && hasPendingAttachment && action != UploadAction.UPDATE) {
            chatAttachment = pendingAttachment;
            messageToSend.attachment = chatAttachment;
            hasAttachmentToSend = true;
        }
        boolean validJid = hasText(messageToSend.roomJid);
        // Nothing is sent without a room id, or without either body text or a media attachment;
        // the input, draft and pending attachment are then left as they were.
        boolean shouldSend = validJid && (hasText(messageToSend.body) || hasAttachmentToSend);
        if (shouldSend) {
            if (hasAttachmentToSend) {
                // Media messages start as NOT_READY_FOR_SENDING instead of the PENDING state set
                // by createChatMessage.
                messageToSend.deliveryState = ChatMessage3.MessageState.NOT_READY_FOR_SENDING;
            }
            // After sending, the list follows new messages again, the pending attachment is
            // consumed, and the input and saved draft are cleared.
            userScrolledUp = false;
            chatAttachment = null;
            pendingAttachment = chatAttachment;
            views.chatText.setText("");
            XmppManager.getInstance().sendMessage(messageToSend, action);
            clearSavedDraft();
        }
    }

    private void sendLocationMessage(NearbyPlace nearbyPlace) {
        // A null place sends nothing. This path leaves the input text, draft and pending
        // attachment as they are.
        if (nearbyPlace != null) {
            ChatAttachment chatAttachment = buildLocationAttachment(nearbyPlace);
            ChatMessage2 messageToSend = createChatMessage();
            messageToSend.body = "";
            messageToSend.attachment = chatAttachment;
            // Needs a recipient and either a body or a supported attachment.
            boolean invalid = isEmptyText(messageToSend.roomJid)
                    || messageToSend.attachment == null && isEmptyText(messageToSend.body)
                    || messageToSend.attachment != null && !messageToSend.attachment.hasLocation()
                    && !messageToSend.attachment.isImage() && !messageToSend.attachment.isAudio()
                    && !messageToSend.attachment.isVideo();
            if (!invalid) {
                userScrolledUp = false;
                XmppManager.getInstance().sendMessage(messageToSend, UploadAction.CREATE);
            }
        }
    }

    private ChatMessage2 createChatMessage() {
        // Fills the fields every outgoing message shares: the current time, read status, PENDING
        // state, this room, the MESSAGE item type, and the sender resource and bare JID from
        // AppConfig.
        ChatMessage2 messageToSend = new ChatMessage2();
        messageToSend.timestamp = System.currentTimeMillis();
        messageToSend.readStatus = ChatMessage3.MessageRead.READ;
        messageToSend.deliveryState = MessageState.PENDING;
        messageToSend.roomJid = groupChatId;
        messageToSend.itemType = GroupMessageStore.MessageType.MESSAGE;
        messageToSend.resource = AppConfig.getInstance().getStringById(R.string
                .xmpp_username);
        messageToSend.fullJid = AppConfig.getInstance().getXmppBareJid();
        return messageToSend;
    }

    private ChatAttachment buildLocationAttachment(NearbyPlace location) {
        // Always returns an attachment, left empty for a null location. Its url points at a static
        // road map image of the coordinates, and path reserves an internal jpg file.
        ChatAttachment chatAttachment = new ChatAttachment();
        if (location != null) {
            Logger.logError(this, "loc != null");
            chatAttachment.remoteId = groupChatId;
            chatAttachment.mimeType = "text/geolocation";
            chatAttachment.latitude = location.latitude;
            chatAttachment.longitude = location.longitude;
            chatAttachment.name = location.placeName;
            chatAttachment.address = location.placeAddress;
            chatAttachment.url = MapUtils.staticMapUrl(chatAttachment.latitude.doubleValue(), chatAttachment
                    .longitude.doubleValue(), MapUtils.MapType.roadmap);
            chatAttachment.path = FileStorage.getInstance().getInternalImagePath("jpg");
        }
        return chatAttachment;
    }

    private ChatAttachment buildAudioAttachment(String filePath, int duration) {
        // Returns null without a path or with a duration of zero or less; otherwise the attachment
        // starts in UPLOADING state.
        ChatAttachment chatAttachment = new ChatAttachment();
        if (hasText(filePath) && duration > 0) {
            chatAttachment.remoteId = groupChatId;
            chatAttachment.mimeType = "audio/m4a";
            chatAttachment.path = filePath;
            chatAttachment.audioDuration = duration;
            chatAttachment.uploadState = TransferState.UPLOADING;
            return chatAttachment;
        }
        return null;
    }

    /**
     * Reads the MIME type and duration from the file's metadata. A null or empty file yields null,
     * and so does any exception, such as a missing duration making Long.parseLong fail.
     */
    private ChatAttachment buildVideoAttachment(File videoFile) {
        try {
            ChatAttachment chatAttachment = new ChatAttachment();
            if (videoFile != null && videoFile.length() > 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoFile.getAbsolutePath());
                chatAttachment.remoteId = groupChatId;
                chatAttachment.path = videoFile.getAbsolutePath();
                chatAttachment.mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                chatAttachment.videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever
                        .METADATA_KEY_DURATION));
                chatAttachment.uploadState = TransferState.UPLOADING;
                return chatAttachment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void insertTextAtCursor(String statusMessage) {
        // Splices text in at the cursor and re-renders smileys. With "hello" and the cursor at 2,
        // inserting ":)" gives "he:)llo" and moves the cursor to 4; at the end of non-empty text
        // the string is appended, and empty text takes the splice branch with both parts empty.
        String answer;
        CharSequence oldMessage = views.chatText.getText();
        int cursorPosition = views.chatText.getSelectionStart();
        if (hasText(oldMessage) && oldMessage.length() == cursorPosition) {
            answer = oldMessage + statusMessage;
        } else {
            String processed = oldMessage.toString().substring(cursorPosition, oldMessage.length());
            answer = oldMessage.toString().substring(0, cursorPosition) + statusMessage + processed;
        }
        views.chatText.setText(emojiManager.addSmileys(appContext, answer));
        views.chatText.setSelection(cursorPosition + statusMessage.length());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps the request code back to the RequestCode constant whose ordinal started the
        // activity.
        RequestCode reqCode = RequestCode.fromOrdinal(requestCode);
        Logger.logInfo(this, "onActivityResult, RequestCode: %s", reqCode);
        // Any result other than RESULT_OK drops the pending attachment, so an image rejected in
        // the send preview is not picked up by a later text message.
        if (resultCode != Activity.RESULT_OK) {
            Logger.logError(this, "RequestCode %s failed, resultCode %d", reqCode.toString(), resultCode);
            pendingAttachment = null;
            return;
        }
        switch (reqCode) {
            case GET_LOCATION:
                // A place returned by MapActivity is sent at once as a location message.
                if (data != null && data.getParcelableExtra("extra_geo_location") != null) {
                    NearbyPlace nearbyPlace = data.getParcelableExtra("extra_geo_location");
                    sendLocationMessage(nearbyPlace);
                    break;
                }
                break;
            case GALLERY_IMAGE_SEND:
                // The preview opened on IMAGE_ATTACHMENT_CREATE_OK was confirmed, so the pending
                // image is sent.
                if (pendingAttachment != null && pendingAttachment.isImage()) {
                    ChatMessage2 pendingMessage = createChatMessage();
                    pendingMessage.attachment = pendingAttachment;
                    sendChatMessage(pendingMessage, UploadAction.CREATE);
                    break;
                }
                break;
            case CAPTURE_IMAGE:
                // The camera wrote to cameraImagePath; a missing or empty file sends nothing.
                // Sizes are logged in MB by dividing bytes by 1,048,576.
                File imageFile = new File(cameraImagePath);
                boolean imageExists = imageFile.exists();
                long imageSize = imageFile.length();
                Logger.logInfo(this, "image exists: %b, image size: %.4fMB, image path %s", imageExists, (imageSize / 1.048576E06), imageFile.getPath());
                if (imageExists && imageSize > 0) {
                    // SendFileTask prepares the attachment on the thread pool and answers through
                    // handler.
                    executeOnThreadPool(new SendFileTask(handler, cameraImagePath));
                }
                cameraImagePath = null;
                break;
            case CAPTURE_VIDEO:
                if (data != null && hasText(data.getStringExtra("video_path"))) {
                    // The recorded file is compressed into a new mp4. Success sends the compressed
                    // copy and deletes the original; cancellation, an error or an exception sends
                    // the original instead. The dialog appears with the first progress callback
                    // and is dismissed on every outcome.
                    File inputFile = new File(data.getStringExtra("video_path"));
                    final Dialog2 dialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
                    try {
                        Uri videoUri = FileUtils.getUri(activity, inputFile.getAbsolutePath());
                        ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(videoUri, "r");
                        FileDescriptor videoFileDescriptor = parcelFileDescriptor != null ? parcelFileDescriptor.getFileDescriptor() : null;
                        final File outputFile = FileStorage.getInstance().getVideoFile("mp4");
                        VideoCompressor.CompressionListener listener = new VideoCompressor.CompressionListener() {
                            @Override
                            public void onProgress(double progress) {
                                if (dialog != null) {
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onComplete() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                sendVideoFile(outputFile);
                                Logger.logInfo(MessageDetailFragment2.class, "Input video file size: %.4fMB, Compressed file size: %.4fMB", (inputFile.length() / 1.048576E06), (outputFile.length() / 1.048576E06));
                                boolean deleted = inputFile.delete();
                                Logger.logInfo(this, "Input video file deleted: %b", deleted);
                            }

                            @Override
                            public void onCancelled() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                Logger.logError(MessageDetailFragment2.class, "Video compression cancelled! Sending uncompressed video with file size: %.4fMB", (inputFile.length() / 1.048576E06));
                                sendVideoFile(inputFile);
                            }

                            @Override
                            public void onError(Exception e) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                Logger.logError(MessageDetailFragment2.class, "Video compression failed! Sending uncompressed video with file size: %.4fMB", (inputFile.length() / 1.048576E06));
                                sendVideoFile(inputFile);
                            }
                        };
                        if (videoFileDescriptor != null) {
                            VideoCompressor compressor = VideoCompressor.getInstance();
                            compressor.compress(videoFileDescriptor, outputFile.getAbsolutePath(), new CompressionConfig(VideoFormatProvider.getFormat(AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))), listener);
                        } else {
                            // Throwing routes a missing descriptor into the catch below, which
                            // sends the uncompressed file.
                            throw new NullPointerException("Loading FileDescriptor failed!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Logger.logError(this, "Video compression Exception! Sending uncompressed video with file size: %.4fMB", (inputFile.length() / 1.048576E06));
                        sendVideoFile(inputFile);
                    }
                }
                break;
            case GALLERY_IMAGE_VIDEO:
                if (data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    Logger.logInfo(this, "New gallery file URI: %s", fileUri);
                    String mimeType = activity.getContentResolver().getType(fileUri);
                    // Non-video picks, including those with no known MIME type, go straight to
                    // SendFileTask; videos are compressed first.
                    if (mimeType == null || !mimeType.startsWith("video")) {
                        executeOnThreadPool(new SendFileTask(handler, fileUri));
                    } else {
                        final Dialog2 dialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
                        try {

                            ContentResolver contentResolver = activity.getContentResolver();
                            String filemimeType = contentResolver.getType(fileUri);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String outputExtension = mime.getExtensionFromMimeType(filemimeType);
                            // The output file takes its extension from the picked video's MIME
                            // type.
                            final File outputFile = FileStorage.getInstance().getInternalVideoFile(outputExtension);
                            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(fileUri, "r");
                            FileDescriptor videoFileDescriptor = parcelFileDescriptor != null ? parcelFileDescriptor.getFileDescriptor() : null;
                            final Uri finalFileUri = fileUri;
                            VideoCompressor.CompressionListener listener = new VideoCompressor.CompressionListener() {
                                @Override
                                public void onProgress(double progress) {
                                    if (dialog != null) {
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    // Compressed output goes through sendVideoFile and its size
                                    // limit, while every fallback sends the original URI through
                                    // SendFileTask.
                                    sendVideoFile(outputFile);
                                    Logger.logInfo(MessageDetailFragment2.class, "Compressed file size: %.4fMB", (outputFile.length() / 1.048576E06));
                                }

                                @Override
                                public void onCancelled() {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    Logger.logError(MessageDetailFragment2.class, "Video compression cancelled! Sending uncompressed video");
                                    executeOnThreadPool(new SendFileTask(handler, finalFileUri));
                                }

                                @Override
                                public void onError(Exception e) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    Logger.logError(MessageDetailFragment2.class, "Video compression failed! Sending uncompressed video");
                                    executeOnThreadPool(new SendFileTask(handler, finalFileUri));
                                }
                            };
                            if (videoFileDescriptor != null) {
                                VideoCompressor compressor = VideoCompressor.getInstance();
                                compressor.compress(videoFileDescriptor, outputFile.getAbsolutePath(), new CompressionConfig(VideoFormatProvider.getFormat(AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))), listener);
                            } else {
                                throw new NullPointerException("Loading FileDescriptor failed!");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Logger.logError(this, "Video compression Exception! Sending uncompressed video");
                            executeOnThreadPool(new SendFileTask(handler, fileUri));
                        }
                    }
                    cameraImagePath = null;
                    break;
                }
                break;
            case GALLERY_AUDIO:
                if (data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    Logger.logInfo(this, "New audio file URI: %s", fileUri);
                    // Picked audio is handed to SendAudioTask on the thread pool, with handler for
                    // its answer.
                    executeOnThreadPool(new SendAudioTask(handler, fileUri));
                }
                break;
            case SHARE_CONTACT:
                if (data != null) {
                    ContactRecord contactDetail = data.getParcelableExtra("CONTACT_CHOOSE_RESULT");
                    if (contactDetail != null) {
                        ChatMessage2 pendingMessage = createChatMessage();
                        // A shared contact carries readable text in the body and the contact as
                        // JSON in a text/vcard attachment.
                        pendingMessage.body = contactDetail.toShareText();
                        ChatAttachment contactAttachment = new ChatAttachment();
                        contactAttachment.remoteId = groupChatId;
                        contactAttachment.mimeType = "text/vcard";
                        contactAttachment.vcard = contactDetail.toJson();
                        pendingMessage.attachment = contactAttachment;
                        sendChatMessage(pendingMessage, UploadAction.CREATE);
                    }
                }
        }
    }

    /**
     * A null file is ignored; a missing or empty file shows the not-found toast.
     */
    private void sendVideoFile(File videoFile) {
        if (videoFile != null) {
            boolean videoExists = videoFile.exists();
            long videoSize = videoFile.length();
            Logger.logInfo(this, "video exists: %b, video size: %.4fMB, video path: %s", videoExists, (videoFile.length() / 1.048576E06), videoFile.getPath());
            if (videoExists && videoSize > 0) {
                // Allows 2 MB above the configured maximum.
                if (AppConfig.getInstance().getVideoMaxBytes() + 2097152L >= videoFile.length()) {
                    // With a configured maximum of 10,485,760 bytes, files up to 12,582,912 bytes
                    // pass, and larger ones get a toast naming the limit in MB. The message is
                    // sent only if buildVideoAttachment could read the metadata.
                    ChatMessage2 pendingMessage = createChatMessage();
                    pendingMessage.attachment = buildVideoAttachment(videoFile);
                    if (pendingMessage.attachment != null) {
                        sendChatMessage(pendingMessage, UploadAction.CREATE);
                    }
                } else {
                    String msgText = activity.getResources().getString(R.string.message_detail_video_to_large, AppConfig.getInstance()
                            .getIntById(R.string.filesharing_video_max_mb));
                    Toast.makeText(appContext, msgText, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(appContext, R.string.message_detail_video_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles a ready-made video attachment from VIDEO_ATTACHMENT_CREATE_OK: it is tagged with the
     * room and sent when its file is non-empty and within the same 2 MB allowance as
     * sendVideoFile. When getFileIfEnabled gives null, nothing is sent and no toast appears.
     */
    private void sendVideoAttachment(ChatAttachment attachment) {
        if (attachment != null && attachment.isVideo()) {
            attachment.remoteId = groupChatId;
            File videoFile = FileUtils.getFileIfEnabled(attachment.path);
            if (videoFile != null) {
                Logger.logInfo(MessageDetailFragment.class, "video exists: %b, video size: %.4fMB, video path: %s", videoFile.exists(), (videoFile.length() / 1.048576E06), videoFile.getPath());
                if (videoFile.length() > 0
                        && AppConfig.getInstance().getVideoMaxBytes() + 2097152L >= videoFile.length()) {
                    ChatMessage2 pendingMessage = createChatMessage();
                    pendingMessage.attachment = attachment;
                    sendChatMessage(pendingMessage, UploadAction.CREATE);
                } else {
                    String msgText = activity.getResources().getString(R.string.message_detail_video_to_large, AppConfig.getInstance().getIntById(R.string.filesharing_video_max_mb));
                    Toast.makeText(appContext, msgText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the same flow as the gallery video branch of onActivityResult for a content URI: it
     * compresses into an internal file named by the MIME extension and sends the result through
     * sendVideoFile. On cancellation, error or exception it sends the original URI through
     * SendFileTask.
     */
    private void compressAndSendVideo(Uri uri) {
        final Dialog2 dialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            String mimeType = contentResolver.getType(uri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = mime.getExtensionFromMimeType(mimeType);
            final File outputFile = FileStorage.getInstance().getInternalVideoFile(extension);
            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor != null ? parcelFileDescriptor.getFileDescriptor() : null;
            final Uri finalUri = uri;
            VideoCompressor.CompressionListener listener = new VideoCompressor.CompressionListener() {
                @Override
                public void onProgress(double progress) {
                    if (dialog != null) {
                        dialog.show();
                    }
                }

                @Override
                public void onComplete() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    sendVideoFile(outputFile);
                    Logger.logInfo(MessageDetailFragment2.class, "Compressed file size: %.4fMB", (outputFile.length() / 1.048576E06));
                }

                @Override
                public void onCancelled() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment2.class, "Video compression cancelled! Sending uncompressed video");
                    executeOnThreadPool(new SendFileTask(handler, finalUri));
                }

                @Override
                public void onError(Exception e) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment2.class, "Video compression failed! Sending uncompressed video");
                    executeOnThreadPool(new SendFileTask(handler, finalUri));
                }
            };
            if (fileDescriptor != null) {
                VideoCompressor compressor = VideoCompressor.getInstance();
                compressor.compress(fileDescriptor, outputFile.getAbsolutePath(), new CompressionConfig(VideoFormatProvider.getFormat(AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))), listener);
            } else {
                throw new NullPointerException("Loading FileDescriptor failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (dialog != null) {
                dialog.dismiss();
            }
            Logger.logError(this, "Video compression Exception! Sending uncompressed video");
            executeOnThreadPool(new SendFileTask(handler, uri));
        }
    }

    /**
     * Follows the same flow as CAPTURE_VIDEO for a local file: it compresses into a new mp4, then
     * sends it and deletes the input on success. On any failure it sends the input itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void compressVideoFile(File inputFile) {
        final Dialog2 dialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
        try {
            Uri videoUri = FileUtils.getUri(activity, inputFile.getAbsolutePath());
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(videoUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor != null ? parcelFileDescriptor.getFileDescriptor() : null;
            final File outputFile = FileStorage.getInstance().getVideoFile("mp4");
            final File finalInputFile = inputFile;
            VideoCompressor.CompressionListener listener = new VideoCompressor.CompressionListener() {
                @Override
                public void onProgress(double progress) {
                    if (dialog != null) {
                        dialog.show();
                    }
                }

                @Override
                public void onComplete() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    sendVideoFile(outputFile);
                    Logger.logInfo(MessageDetailFragment2.class, "Input video file size: %.4fMB, Compressed file size: %.4fMB", (finalInputFile.length() / 1.048576E06), (outputFile.length() / 1.048576E06));
                    boolean deleted = finalInputFile.delete();
                    Logger.logInfo(this, "Input video file deleted: %b", deleted);
                }

                @Override
                public void onCancelled() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment2.class, "Video compression cancelled! Sending uncompressed video with file size: %.4fMB", (finalInputFile.length() / 1.048576E06));
                    sendVideoFile(finalInputFile);
                }

                @Override
                public void onError(Exception e) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment2.class, "Video compression failed! Sending uncompressed video with file size: %.4fMB", (finalInputFile.length() / 1.048576E06));
                    sendVideoFile(finalInputFile);
                }
            };
            if (fileDescriptor != null) {
                VideoCompressor compressor = VideoCompressor.getInstance();
                compressor.compress(fileDescriptor, outputFile.getAbsolutePath(), new CompressionConfig(VideoFormatProvider.getFormat(AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))), listener);
            } else {
                throw new NullPointerException("Loading FileDescriptor failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (dialog != null) {
                dialog.dismiss();
            }
            Logger.logError(this, "Video compression Exception! Sending uncompressed video with file size: %.4fMB", (inputFile.length() / 1.048576E06));
            sendVideoFile(inputFile);
        }
    }

    public void onEventMainThread(ImageLoaderFinish imageLoaderFinish) {
        // A finished image load pulls the list to the bottom, unless the user is scrolling or has
        // scrolled up to read older messages.
        if (!scrolling && !userScrolledUp) {
            scrollToPosition(1000000);
        }
    }

    public void onEventMainThread(FileLoaderFinish fileLoaderFinish) {
        if (!scrolling && !userScrolledUp) {
            scrollToPosition(1000000);
        }
    }

    public void onEventMainThread(UpdateGroupChat updateGroupChat) {
        // A group chat update triggers a message load without a timestamp, answered by
        // MESSAGES_LOAD_OK.
        executeOnThreadPool(new LoadMessagesTask(handler, groupChatId));
    }

    public void onEventMainThread(MessageDeleted messageDeleted) {
        // Only group messages are handled. If the deleted message is the one whose audio is
        // playing, that row's controls are reset, its position is set to -1 and the player is
        // marked completed; otherwise the playing row's position is lowered by one. The message is
        // then removed from the adapter and the list redrawn.
        if (messageDeleted.message instanceof ChatMessage2) {
            ChatMessage2 deletedMessage = (ChatMessage2) messageDeleted.message;
            ChatMessageAdapter adapter = this.adapter;
            if (adapter.playingAudioHolder != null) {
                ChatMessage2 playingMessage = adapter.getItemAt(adapter.playingAudioHolder.position);
                if (playingMessage != null && playingMessage.equals(deletedMessage)) {
                    adapter.playingAudioHolder.setControlImage(R.drawable.ic_play);
                    adapter.playingAudioHolder.setProgressAndMax(0, 1);
                    adapter.playingAudioHolder.position = -1;
                    adapter.audioPlayer.playerState = AudioController.PlayerState.STATE_COMPLETED;
                    adapter.audioPlayer.seekPosition = 0;
                } else {
                    adapter.playingAudioHolder.position--;
                }
            }
            adapter.items.remove(deletedMessage);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Presence and vCard changes both refresh statuses, titles and the options menu.
     */
    public void onEventMainThread(XmppUpdateGroupPresenceEvent event) {
        refreshGroupInfo();
    }

    public void onEventMainThread(XmppUpdateVCardEvent event) {
        refreshGroupInfo();
    }

    /**
     * The emoji tabs deliver the chosen code here; it is spliced in at the cursor as
     * insertTextAtCursor does, and the text is re-rendered with addSmileys.
     */
    public void onEventMainThread(InsertEmoticon insertEmoticon) {
        String emoticonCode = insertEmoticon.emoticon;
        CharSequence oldMessage = views.chatText.getText();
        int cursorPosition = views.chatText.getSelectionStart();
        String answer;
        if (hasText(oldMessage) && oldMessage.length() == cursorPosition) {
            answer = oldMessage + emoticonCode;
        } else {
            String processed = oldMessage.toString().substring(cursorPosition, oldMessage.length());
            answer = oldMessage.toString().substring(0, cursorPosition) + emoticonCode + processed;
        }
        views.chatText.setText(emojiManager.addSmileys(appContext, answer));
        views.chatText.setSelection(cursorPosition + emoticonCode.length());
    }

    public void onEventMainThread(XmppUpdateRoomDescriptionEvent event) {
        // A description from the event wins; otherwise the stored name is used, and with neither
        // the subtitle stays unchanged.
        if (event != null && hasText(event.description)) {
            setSubtitle(event.description);
        } else if (hasText(groupChatName)) {
            setSubtitle(groupChatName);
        }
    }

    public void onEventMainThread(XmppStatusEvent event) {
        Logger.logInfo(this, "%s: %s", event.getClass().getSimpleName(), event.status);
        // Only a disconnect or error rebuilds the menu and shows a dialog: a network error dialog
        // when the device has no connection, a server error dialog otherwise.
        switch (event.status) {
            case DISCONNECT_OR_ERROR:
                activity.supportInvalidateOptionsMenu();
                final Dialog2 dialog;
                if (!isNetworkConnected(activity)) {
                    dialog = new NetworkErrorDialog(activity).getDialog();
                } else {
                    dialog = new ServerErrorDialog(activity).getDialog();
                }
                if (dialog != null) {
                    dialog.show();
                }
                break;
        }
        insertTextAtCursor(event.status.getStatusMessage());
    }

    private void refreshGroupInfo() {
        // Member statuses are refreshed in the adapter first. The subtitle then prefers the cached
        // room subject over groupChatName, the title lists online members, and the options menu is
        // rebuilt.
        if (adapter != null) {
            adapter.refreshStatuses();
            adapter.notifyDataSetChanged();
        }
        if (hasText(ContactRoomCache.getInstance().getSubject(groupChatId))) {
            setSubtitle(ContactRoomCache.getInstance().getSubject(groupChatId));
        } else if (hasText(groupChatName)) {
            setSubtitle(groupChatName);
        }
        updateMemberSubtitle();
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Closes whichever of the emoji panel, attachment menu and audio panel are open, and reports
     * whether any was. Closing the audio panel also stops playback, deletes the recording and
     * drops the controller, so the next opening starts fresh.
     */
    private boolean hideAllPanels() {
        boolean hideResult = false;
        if (views.smileyContainer.getVisibility() == View.VISIBLE) {
            views.smileyContainer.setVisibility(View.GONE);
            views.smileyButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.emoji_show_emoji));
            hideResult = true;
        }
        if (views.isAttachmentMenuVisible()) {
            views.hideAttachmentMenu();
            hideResult = true;
        }
        if (views.audioContainer.getVisibility() == View.VISIBLE) {
            views.setAudioPanelVisible(false);
            views.resetAudioUi();
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.deleteRecording();
            }
            audioPlayer = null;
            hideResult = true;
        }
        return hideResult;
    }

    private void updateMemberSubtitle() {
        // Joins the non-empty online display names with ", " and appends the localized word for me
        // in lower case. With names X, empty and Y the loop gives "X, Y" and the result is "X, Y,
        // me"; with no room or no names the title is set empty.
        MucRoom room = ContactRoomCache.getInstance().getEntry(groupChatId);
        StringBuilder subtitle = new StringBuilder();
        if (room != null) {
            ArrayList<String> memberNames = room.getOnlineDisplayNames();
            for (int i = 0; i < memberNames.size(); i++) {
                String member = memberNames.get(i);
                if (!isEmptyText(member)) {
                    subtitle.append(member);
                    if (i < memberNames.size() - 1) {
                        subtitle.append(", ");
                    }

                }
            }
            if (hasText(subtitle.toString())) {
                subtitle.append(", ")
                        .append(getString(R.string.word_me).toLowerCase());
            }
        }
        if (hasText(subtitle.toString())) {
            setTitle(subtitle.toString());
        } else {
            setTitle("");
        }
    }

    /**
     * Repeats the emoji pager setup from onActivityCreated: one page per tab icon, tinted tabs
     * that post to handler, and the first page when favorites are stored, the second otherwise.
     */
    private void setupEmojiPager() {
        FragmentManager fm = activity.getSupportFragmentManager();
        EmojiPagerAdapter emojiPagerAdapter = new EmojiPagerAdapter(fm);
        views.smileyViewPager.setAdapter(emojiPagerAdapter);
        views.smileyViewPager.setPageMargin(0);
        EmojiTabFactory emojiTabFactory = new EmojiTabFactory();
        views.smileyTabs.setAdapter(emojiTabFactory);
        views.smileyTabs.setViewPager(views.smileyViewPager);
        views.smileyTabs.setHandler(handler);
        if (hasText(AppConfig.getInstance().prefs.getString("prefs_favorite_emojis", null))) {
            views.smileyViewPager.setCurrentItem(0);
        } else {
            views.smileyViewPager.setCurrentItem(1);
        }
    }

    /**
     * Builds one tab view per pager page from tab_fixed_pager_emoji and gives it a selector tinted
     * with the tab icon colour and the selected colour. Returns null when no inflater is
     * available, and a position beyond emojiTabIcons gets a tab without an icon.
     */
    final class EmojiTabFactory implements EmojiTabProvider {
        private EmojiTabFactory() {
        }

        @Override
        public View createTab(int position) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }
            ViewPagerTabImageButton tab = (ViewPagerTabImageButton) inflater.inflate(R
                            .layout.tab_fixed_pager_emoji,
                    null);
            if (position < emojiTabIcons.length) {
                Drawable baseDrawable = ContextCompat.getDrawable(appContext, emojiTabIcons[position]);
                if (baseDrawable != null) {
                    tab.setImageDrawable(ThemeDrawables.getInstance()
                            .createTintedSelector(baseDrawable, ContextCompat.getColor(appContext,
                                            R.color.emoji_keyboard_tab_icon_color),
                                    ContextCompat.getColor(appContext,
                                            R.color.emoji_keyboard_tab_icon_selected_color)));
                }
            }
            return tab;
        }
    }

    /**
     * Supplies one SmileyFragment per tab icon, each told its index through the page_nr argument;
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed.
     */
    final class EmojiPagerAdapter extends FragmentPagerAdapter implements View.OnClickListener {
        private EmojiPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return emojiTabIcons.length;
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("page_nr", position);
            if (position == 0) {
                SmileyFragment fragment = new SmileyFragment();
                fragment.setArguments(args);
                return fragment;
            } else {
                SmileyFragment fragment = new SmileyFragment();
                fragment.setArguments(args);
                return fragment;
            }
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Turns msg.what back into a UiEvent and acts on the fragment. The fragment is held through a
     * WeakReference so queued messages do not keep it alive; once it has been collected, messages
     * are dropped.
     */
    static final class MessageHandler extends Handler {
        final WeakReference<MessageDetailFragment2> activityRef;

        MessageHandler(MessageDetailFragment2 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MessageDetailFragment2 activity = this.activityRef.get();
            if (activity != null) {
                UiEvent event = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(MessageDetailFragment2.class, "MESSAGE RECEIVED: %s", event);
                switch (event) {
                    case IMAGE_ATTACHMENT_CREATE_OK:
                        // A prepared image becomes the pending attachment, tagged with the room,
                        // and opens in the gallery in send mode; confirming there returns
                        // GALLERY_IMAGE_SEND to onActivityResult.
                        activity.pendingAttachment = (ChatAttachment) msg.obj;
                        if (activity.pendingAttachment != null) {
                            activity.pendingAttachment.remoteId = activity.groupChatId;
                            Intent intent = new Intent(activity.activity, ImageGalleryActivity.class);
                            intent.putExtra("extra_image_send", true);
                            intent.putExtra("extra_image_attachment", activity.pendingAttachment);
                            activity.startActivityForResult(intent, RequestCode.GALLERY_IMAGE_SEND.ordinal());
                            return;
                        }
                        return;
                    case VIDEO_ATTACHMENT_CREATE_OK:
                        activity.sendVideoAttachment((ChatAttachment) msg.obj);
                        return;
                    case GALLERY_ATTACHMENT_CREATE_NOK:
                        Toast.makeText(activity.appContext, activity.getText(R.string.messages_attach_no_success), Toast.LENGTH_SHORT).show();
                        return;
                    case ATTACHMENT_CREATE_FORMAT_NOK:
                        Toast.makeText(activity.appContext, activity.getText(R.string.messages_not_supported), Toast.LENGTH_SHORT).show();
                        return;
                    case AUDIO_TIMER_TICK:
                        // arg1 carries progress and arg2 the duration; a zero duration is skipped,
                        // so the bar never gets a maximum of zero.
                        int progress = msg.arg1;
                        int duration = msg.arg2;
                        if (duration != 0) {
                            activity.views.audioProgressBar.setMax(duration);
                            activity.views.audioProgressBar.setProgress(progress);
                            activity.views.elapsedTimeText.setText(UiUtils.formatMinutesSeconds(progress));
                            activity.views.maxTimeText.setText(UiUtils.formatMinutesSeconds(duration));
                            return;
                        }
                        return;
                    case AUDIO_TIMER_FINISH:
                        // Playback ended: the status returns to pre-play and the play button text
                        // to play.
                        activity.views.applyAudioTextColor();
                        activity.views.audioStatusText.setText(R.string.message_detail_audio_pre_play);
                        activity.views.setAudioButtonsVisible(true, false, true);
                        activity.views.playStopButton.setText(R.string.message_detail_audio_play);
                        return;
                    case AUDIO_LONG_CLICKED:
                        // A long press on an audio row arrives with the row view in obj and its
                        // position in arg1, and selects the row as a list long press does.
                        int position = msg.arg1;
                        View view = (View) msg.obj;
                        if (view != null && position >= 0) {
                            activity.selectAttachmentView(view, position);
                            return;
                        }
                        return;
                    case AUDIO_CLICKED:
                        // A tap on audio controls while a message is selected clears the selection
                        // and ends the action mode.
                        if (activity.selectedView != null) {
                            activity.selectedView.setSelected(false);
                            activity.selectedView = null;
                            activity.adapter.selectedPosition = noSelection;
                            activity.activity.finishActionMode();
                            return;
                        }
                        return;
                    case ATTACHMENT_AUDIO_RECORDER:
                        // Opens the recorder panel only when it is hidden, creating a recording
                        // controller on first use and keeping the seek bar disabled until
                        // something is recorded.
                        boolean showAudio = activity.views.audioContainer.getVisibility() == View.GONE;
                        if (showAudio) {
                            if (activity.audioPlayer == null) {
                                activity.audioPlayer = new AudioController(MessageHandler.this, true);
                            }
                            activity.views.resetAudioUi();
                            activity.views.setAudioButtonsVisible(false, true, false);
                            activity.views.setAudioPanelVisible(true);
                            activity.views.audioProgressBar.setEnabled(false);
                            return;
                        }
                        return;
                    case GET_AUDIO_FILE_PATH_OK:
                        // A picked audio file becomes the pending attachment and is loaded into a
                        // new controller, and preparePlayer's result fills the maximum time. A
                        // MessageException shows the not-found toast; a DeliveryException shows
                        // the too-large toast with the configured MB limit.
                        activity.pendingAttachment = (ChatAttachment) msg.obj;
                        if (activity.pendingAttachment != null && hasText(activity.pendingAttachment.path)) {
                            try {
                                activity.audioPlayer = new AudioController(MessageHandler.this, activity.pendingAttachment.path);
                                activity.views.setAudioPanelVisible(true);
                                activity.views.setAudioButtonsVisible(true, false, true);
                                activity.views.audioStatusText.setText(R.string.message_detail_audio_pre_rec);
                                activity.views.applyAudioTextColor();
                                activity.views.elapsedTimeText.setText("00:00");
                                activity.views.maxTimeText.setText(UiUtils.formatMinutesSeconds(activity.audioPlayer.preparePlayer()));
                                return;
                            } catch (MessageException e) {
                                Toast.makeText(activity.appContext, R.string.message_detail_audio_not_found, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            } catch (DeliveryException e) {
                                String msgText = activity.activity.getResources().getString(R.string.message_detail_audio_to_large, AppConfig.getInstance().getIntById(R.string.filesharing_audio_max_mb));
                                Toast.makeText(activity.appContext, msgText, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    case GET_AUDIO_FILE_PATH_NOK:
                        Toast.makeText(activity.appContext, activity.getText(R.string.message_detail_audio_not_found), Toast.LENGTH_SHORT).show();
                        return;
                    case RELOAD_ATTACHMENT:
                        ChatMessage2 reloadMessage = (ChatMessage2) msg.obj;
                        // The download runs as a FileDownloadTask on the thread pool.
                        executeOnThreadPool(new FileDownloadTask(reloadMessage));
                        return;
                    case REUPLOAD_ATTACHMENT:
                        // Resending with UPDATE keeps sendChatMessage from swapping in the pending
                        // attachment.
                        activity.sendChatMessage((ChatMessage2) msg.obj, UploadAction.UPDATE);
                        return;
                    case MESSAGES_LOAD_OK:
                        // Loaded messages go in front of the current items. regroupItems may add
                        // or remove rows, so the playing audio row moves by the full change in
                        // item count rather than the number loaded; with 30 items before and 52
                        // after regrouping it moves down by 22.
                        ArrayList<ChatMessage2> loadedMessages = (ArrayList) msg.obj;
                        if (hasListItems(loadedMessages)) {
                            ChatMessageAdapter adapter = activity.adapter;
                            int currentCount = adapter.items.size();
                            adapter.items.addAll(0, loadedMessages);
                            adapter.regroupItems();
                            if (adapter.playingAudioHolder != null) {
                                adapter.playingAudioHolder.position += adapter.items.size() - currentCount;
                            }
                            activity.adapter.notifyDataSetChanged();
                            // After an older-page load the view returns to the rows that were on
                            // screen and the selection index moves by the number loaded; any other
                            // load scrolls to the bottom.
                            if (activity.loadingOlderMessages) {
                                activity.restoreScrollPosition();
                                if (activity.selectedPosition >= 0) {
                                    activity.selectedPosition += loadedMessages.size();
                                    activity.adapter.selectedPosition = activity.selectedPosition;
                                }
                            } else {
                                activity.scrollToBottom();
                            }
                        } else {
                            // An empty result marks the history complete, so scrolling stops
                            // asking for more; either way the loading flag is cleared.
                            activity.allMessagesLoaded = true;
                        }
                        activity.loadingOlderMessages = false;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private boolean isInputEmpty() {
        return hasText(views.chatText.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing closes an open attachment menu.
        if (views.isAttachmentMenuVisible()) {
            views.hideAttachmentMenu();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With attachments enabled the button animates between its attachment and send states as
        // the input gains or loses text; attachmentMode tracks the current state, so each
        // animation runs only on a change.
        if (AppConfig.getInstance().isEnableChatAttachments()) {
            if (hasText(views.chatText.getText())) {
                if (views.attachmentMode) {
                    views.sendButton.setImageDrawable(views.attachmentToSendAnim);
                    views.attachmentToSendAnim.start();
                    views.attachmentMode = false;
                }
            } else if (!views.attachmentMode) {
                views.sendButton.setImageDrawable(views.sendToAttachmentAnim);
                views.sendToAttachmentAnim.start();
                views.attachmentMode = true;
            }
        } else if (hasText(views.chatText.getText())) {
            // Without attachments the button is tinted with the accent colour when there is text
            // and an opaque grey when the input is empty.
            views.sendButton.setColorFilter(ContextCompat.getColor(appContext, R.color.accentColor), PorterDuff.Mode.SRC_IN);
        } else {
            views.sendButton.setColorFilter(0xffa8a8a8, PorterDuff.Mode.SRC_IN);
        }
        // An error set for empty input is removed as soon as text appears.
        if (hasText(views.chatText.getError()) && hasText(s)) {
            views.chatText.setError(null);
        }
    }

    private void restoreScrollPosition() {
        // Lands just past the rows the load added, plus the threshold; with 50 rows before and 80
        // after, it selects row 80 - 50 + 1 + 4 = 35.
        scrollToPosition(adapter.getCount() - previousCount + 1 + loadMoreThreshold);
    }

    private void scrollToBottom() {
        // Passes 1000000 as a position past the end of the list, to reach the newest row.
        scrollToPosition(1000000);
    }

    private void scrollToPosition(final int position) {
        // Posting defers the jump until the list has laid out the data just set through
        // notifyDataSetChanged.
        listView.post(() -> MessageDetailFragment2.this.selectPosition(position));
    }

    private void selectPosition(int position) {
        listView.setSelection(position);
        listView.clearFocus();
    }

    // Scrolling up near the top loads older messages; scrolling back down clears the scrolled-up flag.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Moving from first row 6 to row 4 counts as scrolling up; since 4 is within the
        // threshold, no load is running and the history is not complete, an older page is
        // requested with the adapter's newestTimestamp.
        if (lastFirstVisibleItem > firstVisibleItem) {
            userScrolledUp = true;
            if (!loadingOlderMessages && firstVisibleItem <= loadMoreThreshold && !allMessagesLoaded) {
                previousCount = adapter.getCount();
                executeOnThreadPool(new LoadMessagesTask(handler, maybeToString(groupChatId), adapter.newestTimestamp));
                loadingOlderMessages = true;
            }
        }
        // Scrolling down clears userScrolledUp only when the previous first row was beyond the
        // threshold: moving from row 5 to 6 clears it, moving from row 3 to 4 does not.
        if (lastFirstVisibleItem < firstVisibleItem && lastFirstVisibleItem > loadMoreThreshold) {
            userScrolledUp = false;
        }
        lastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Any state other than idle, touch scrolling and flinging alike, counts as scrolling.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                return;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                return;
            default:
                scrolling = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking happens once, when the user releases the bar, and the elapsed time then shows
        // the new position.
        if (audioPlayer != null) {
            audioPlayer.seekTo(seekBar.getProgress());
            views.elapsedTimeText.setText(UiUtils.formatMinutesSeconds(seekBar.getProgress()));
        }
    }

    /**
     * Deselects the selected row view, if there is one, and resets the adapter's selection to
     * noSelection.
     */
    private void clearSelection() {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView = null;
        }
        adapter.selectedPosition = noSelection;
    }
}
