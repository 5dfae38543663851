/*
 * Runs one chat screen: a ListView fed by MessageListAdapter shows the conversation, and an input
 * area with emoji, attachment and audio panels builds outgoing text, image, video, audio, contact
 * and location messages, which are sent through XmppManager. Work done on other threads reports
 * back through the nested MessageHandler as UiEvent ordinals. The onEventMainThread methods react
 * to presence, chat-state, deletion and loader events. Results from picker and capture activities
 * return through onActivityResult, where videos are first run through VideoCompressor and then
 * size-checked before sending. Shared fields such as pendingAttachment, scrollLocked,
 * composingSent and the keyboard heights tie these paths together, and per-chat drafts and the
 * measured keyboard height are stored in the app preferences.
 */
package unnamed;

import android.Manifest;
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
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bribevik.sip.event.FileLoaderFinish;
import com.bribevik.sip.event.ImageLoaderFinish;
import com.bribevik.sip.event.InsertEmoticon;
import com.bribevik.sip.event.MessageDeleted;
import com.bribevik.sip.event.UpdateChat;
import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.ChooseContactActivity;
import com.bribevik.sip.gui.activities.ImageGalleryActivity;
import com.bribevik.sip.gui.activities.MapActivity;
import com.bribevik.sip.gui.activities.VideoCaptureActivity;
import com.bribevik.sip.gui.widget.viewpager.ViewPagerTabImageButton;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.events.XmppUpdateChatStateEvent;
import com.bribevik.xmpp.events.XmppUpdateLastActivityEvent;
import com.bribevik.xmpp.events.XmppUpdatePresenceEvent;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Acts as TextWatcher for the input box, OnClickListener for the input and panel controls,
 * OnScrollListener for paging in older messages, and OnSeekBarChangeListener for the audio preview
 * bar. setupToolbar, getListView, setSubtitle, setSubtitleRes, progressBar and pendingView are not
 * declared here, so they come from ProgressFragment.
 */
public class MessageDetailFragment extends ProgressFragment implements TextWatcher, View.OnClickListener,
        AbsListView.OnScrollListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Marks "no selected row" and an audio holder with no position; real list positions are zero
     * or more.
     */
    private static final int NONE = -1;
    /**
     * Scrolling up to a first visible row at or below this index asks for older messages;
     * restoreScrollPosition also adds it to its offset.
     */
    private static final int PREFETCH_THRESHOLD = 4;
    /**
     * Sizes are logged in MB by dividing by this as a double, e.g. 3,145,728 bytes logs as
     * 3.0000MB.
     */
    private static final int BYTES_PER_MB = 1_048_576;

    private ImageLoader imageLoader;
    public ChatActivity activity;
    public ChatInputController viewHolder;
    public MessageListAdapter adapter;
    private SmileyFragment emojiFragment;
    /**
     * The fragment's copy of the long-pressed row, kept so it can be shifted when older messages
     * are prepended; NONE when nothing is selected.
     */
    private int selectedPosition = NONE;
    /**
     * Set while a last-activity request is outstanding, so updatePresenceSubtitle sends only one
     * at a time.
     */
    private final AtomicBoolean presenceRequested = new AtomicBoolean(false);
    /**
     * True once the user scrolls up; while it is set, loader-finished events do not jump to the
     * bottom. It is cleared by a send or by scrolling back down past the prefetch rows.
     */
    private boolean scrollLocked;
    private ListView listView = null;
    private SmileyParser smileyManager = null;
    /**
     * Whether a composing chat state has been reported for the current text, so typing reports it
     * once and emptying the box clears it once.
     */
    private boolean composingSent = false;
    /**
     * Soft keyboard height from the latest layout pass; zero or less means no keyboard is showing.
     */
    private int keyboardHeight = 0;
    /**
     * Tallest keyboard height seen so far, persisted under prefs_smiley_container_height; it only
     * ever grows.
     */
    private int savedKeyboardHeight = 0;
    /**
     * The status and navigation bar heights are subtracted in updateKeyboardState so that only the
     * keyboard is counted.
     */
    private int statusBarHeight = 0;
    private int navigationBarHeight = 0;
    /**
     * Adapter row count captured just before an older page is requested; restoreScrollPosition
     * uses it to find the user's place.
     */
    private int previousItemCount = 0;
    /**
     * First visible row at the previous onScroll call; comparing it with the new value gives the
     * scroll direction.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * True while an older page is loading, so onScroll does not start another and MESSAGES_LOAD_OK
     * restores the position instead of jumping to the bottom.
     */
    private boolean loadingOlder = false;
    /**
     * Set when a load returns no messages; onScroll then stops asking for older pages.
     */
    private boolean reachedStart = false;
    /**
     * Handed to the adapter, the emoji tabs, the audio controllers and the background tasks.
     * MessageHandler's implicit super() binds it to the looper of the thread that constructs the
     * fragment.
     */
    final Handler handler = new MessageHandler(this);
    /**
     * True while the list is moving, from onScrollStateChanged; loader events skip auto-scroll
     * during that time.
     */
    private boolean scrolling = false;
    /**
     * Row view highlighted by a long press; when it is non-null, the next tap on a row only clears
     * the selection.
     */
    public View selectedView = null;
    /**
     * Attachment waiting to be sent: a picked audio file, or an image waiting for confirmation in
     * ImageGalleryActivity. sendMessage attaches it to a CREATE message that carries no media of
     * its own and then clears it; any non-OK activity result also drops it.
     */
    private ChatAttachment pendingAttachment = null;
    /**
     * Recorder and preview player behind the audio panel. It is set to null after a recording is
     * sent, so onDestroy no longer deletes that file.
     */
    public AudioController audioController;
    /**
     * File the camera app is told to write to; onActivityResult reads it back for CAPTURE_IMAGE.
     */
    private String capturedImagePath = null;
    /**
     * Set when the emoji button is tapped while the keyboard is open; updateKeyboardState opens
     * the panel once the keyboard is gone.
     */
    private boolean emojiPanelPending = false;
    /**
     * One icon per emoji page; its length sets both the pager page count and the valid tab
     * indexes.
     */
    private final int[] emojiIcons = {
            R.drawable.emoji_recent,
            R.drawable.emoji_smiley,
            R.drawable.emoji_flower,
            R.drawable.emoji_bell,
            R.drawable.emoji_car,
            R.drawable.emoji_symbols
    };

    /**
     * Peer id of the open chat, read from ChatActivity.destinationNumber; null while no activity
     * is set. Callers test it with ValueChecks, so null and empty are handled alike.
     */
    private String getChatId() {
        String id = null;
        if (activity != null) {
            id = activity.destinationNumber;
        }
        return id;
    }

    /**
     * Text typed in the activity's contact search. With no chat id, a non-empty name still lets
     * the send checks and the send/attach button treat a recipient as present.
     */
    private String getChatName() {
        String name = null;
        if (activity != null) {
            name = activity.getSearchText();
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // The cast means the fragment can only be hosted by ChatActivity.
        activity = (ChatActivity) requireActivity();
        // Restores the keyboard height measured in earlier sessions; 0 means none has been
        // recorded yet.
        savedKeyboardHeight = AppConfig.getInstance().prefs.getInt("prefs_smiley_container_height", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_message_detail, container, false);
        setupToolbar(rootView);
        // Points the inherited progressBar at the indicator in the toolbar.
        progressBar = (ProgressBar) rootView.findViewById(R.id.toolbarProgress);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
        }

        // ChatInputController finds the input, emoji, attachment and audio views in the inflated
        // layout; later code reaches all of them through it.
        viewHolder = new ChatInputController(rootView, this);
        smileyManager = SmileyParser.getInstance(activity);
        smileyManager.setSmileySize(activity, 23, activity.getWindowManager());

        // Clicks on these controls are handled by onClick, which switches on the view id.
        UiUtils.setClickListeners(viewHolder.fragment, viewHolder.sendButton, viewHolder.smileyButton,
                viewHolder.smileyDeleteButton, viewHolder.chatText);
        UiUtils.setClickListeners(viewHolder.fragment, viewHolder.controlClickArea,
                viewHolder.attachmentClickArea, viewHolder.smileyClickArea);
        UiUtils.setClickListeners(viewHolder.fragment, viewHolder.audioPlayButton,
                viewHolder.audioRecButton, viewHolder.audioSendButton);
        // afterTextChanged drives the composing state and the send/attach button, and
        // onTextChanged closes the attachment menu.
        viewHolder.chatText.addTextChangedListener(this);
        // Of the three seek callbacks, only onStopTrackingTouch acts, seeking the preview once the
        // user lets go.
        viewHolder.audioProgressBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
        // The adapter is given this fragment's handler, so row-level events can reach
        // MessageHandler.
        adapter = new MessageListAdapter(activity, smileyManager, handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClicked);
        listView.setOnItemLongClickListener(this::onItemLongClicked);
        listView.setScrollingCacheEnabled(false);
        listView.setDrawingCacheEnabled(true);
        listView.setSmoothScrollbarEnabled(false);
        listView.setOnScrollListener(this);
        // Single choice allows at most one checked row, which matches the single selectedView.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // These heights are measured once here and subtracted on every keyboard measurement.
        statusBarHeight = DeviceUtils.getStatusBarHeight(activity);
        navigationBarHeight = DeviceUtils.getNavigationBarHeight(activity);

        // Re-measures the keyboard on each global layout of the chat area; this is how keyboard
        // opening and closing is detected.
        viewHolder.chatMain.getViewTreeObserver().addOnGlobalLayoutListener(this::updateKeyboardState);

        // With a known chat, the input is focused and its saved draft restored; without one,
        // keyboardHeight starts from the stored value.
        if (ValueChecks.hasText(getChatId())) {
            viewHolder.chatText.requestFocus();
            if (activity.getCurrentFocus() != null) {
                // The keyboard is opened automatically only while no height has been recorded;
                // after that, the window starts with it hidden.
                if (savedKeyboardHeight == 0) {
                    UiUtils.showKeyboardForView(activity, activity.getCurrentFocus());
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
            // Drafts are stored per chat under "outline" plus the chat id; onPause writes them and
            // clearDraft empties them after a send.
            String draft = AppConfig.getInstance().prefs.getString("outline" + getChatId(), "");
            if (ValueChecks.hasText(draft)) {
                // addSmileys turns emoticon text back into emoji images, and the cursor is placed
                // at the end.
                viewHolder.chatText.setText(smileyManager.addSmileys(activity, draft));
                viewHolder.chatText.setSelection(viewHolder.chatText.getText().length());
            }
        } else {
            keyboardHeight = savedKeyboardHeight;
        }

        setupEmojiPager();
    }

    /**
     * Supplies one SmileyFragment per entry in emojiIcons and passes each its index as the page_nr
     * argument. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    final class EmojiPagerAdapter extends FragmentPagerAdapter implements View.OnClickListener {
        EmojiPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return emojiIcons.length;
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("page_nr", position);
            // The page 0 fragment is kept in emojiFragment so that PAGE_CHANGED can reload its
            // favorites; it is replaced whenever the pager creates that page again.
            if (position == 0) {
                emojiFragment = new SmileyFragment();
                emojiFragment.setArguments(args);
                return emojiFragment;
            }
            SmileyFragment fragment = new SmileyFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Builds the tab button for each emoji page, with its icon tinted in separate normal and
     * selected colors.
     */
    final class EmojiTabFactory implements EmojiTabProvider {
        @Override
        public View createTab(int index) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater service no tab is created.
            if (inflater == null) {
                return null;
            }
            ViewPagerTabImageButton tabButton = (ViewPagerTabImageButton)
                    inflater.inflate(R.layout.tab_fixed_pager_emoji, null);
            // An out-of-range index gives a tab with no icon instead of an exception.
            if (index >= 0 && index < emojiIcons.length) {
                Drawable icon = ContextCompat.getDrawable(activity, emojiIcons[index]);
                if (icon != null) {
                    icon = ThemeDrawables.getInstance().createTintedSelector(icon,
                            ContextCompat.getColor(activity, R.color.emoji_keyboard_tab_icon_color),
                            ContextCompat.getColor(activity, R.color.emoji_keyboard_tab_icon_selected_color));
                    tabButton.setImageDrawable(icon);
                }
            }
            return tabButton;
        }
    }

    /**
     * A tap either ends a selection or acts on the row's attachment according to its transfer
     * state: failed or manual downloads are fetched again, failed uploads are sent again, and
     * available files are opened.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // While a row is selected by long press, a tap only finishes the action mode and clears
        // the highlight; the tapped row is not opened.
        if (selectedView != null) {
            activity.finishActionMode();
            if (selectedView != null) {
                selectedView.setSelected(false);
                selectedView = null;
            }
            adapter.selectedPosition = NONE;
            return;
        }

        ChatMessage item = adapter.getItemAt(position);
        // Section headers and rows without an attachment do nothing.
        if (item != null && !MessageListAdapter.isSectionHeader(item) && item.attachment != null) {
            if (item.attachment.uploadState == ChatAttachment.TransferState.ERROR_DOWNLOAD ||
                    item.attachment.uploadState == ChatAttachment.TransferState.MANUAL_DOWNLOAD) {
                adapter.uiHandler.sendMessage(
                        adapter.uiHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT.ordinal(), item));
            } else if (item.attachment.uploadState == ChatAttachment.TransferState.ERROR_UPLOAD) {
                adapter.uiHandler.sendMessage(
                        adapter.uiHandler.obtainMessage(UiEvent.REUPLOAD_ATTACHMENT.ordinal(), item));
            } else if (item.attachment.uploadState != ChatAttachment.TransferState.FILE_NOT_EXISTS) {
                if (item.attachment.hasLocation()) {
                    // Builds a geo: URI whose query holds the coordinates, e.g. latitude 59.9 and
                    // longitude 10.7 give geo:0,0?q=59.9,10.7&z=23, for any map app to open.
                    String uri = "geo:0,0?q=" + item.attachment.latitude.doubleValue() +
                            "," + item.attachment.longitude.doubleValue() + "&z=23";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    adapter.context.startActivity(intent);
                } else if (!FileUtils.exists(item.attachment.path)) {
                    adapter.uiHandler.sendMessage(
                            adapter.uiHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT.ordinal(), item));
                } else if (!FileUtils.isReadable(item.attachment.path)) {
                    ActivityHelper.checkAndRequestPermission(adapter.context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCode.ASK_STORAGE_PERMISSION);
                } else if (item.attachment.isImage()) {
                    Intent intent = new Intent(adapter.context, ImageGalleryActivity.class);
                    intent.putExtra("extra_image_attachment", item.attachment);
                    adapter.context.startActivity(intent);
                } else if (item.attachment.isVideo() && ValueChecks.hasText(item.attachment.path)) {
                    Uri videoUri = FileUtils.getUri(adapter.context, item.attachment.path);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(videoUri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (ActivityHelper.isIntentResolvable(adapter.context, intent)) {
                        adapter.context.startActivity(intent);
                    } else {
                        Toast.makeText(adapter.context, R.string.error_opening_video_player, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Consuming the long press keeps a click from following it.
     */
    private boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id) {
        selectAttachment(view, position);
        return true;
    }

    /**
     * Highlights the row, records its position in both the adapter and the fragment, and starts
     * ChatActivity's action mode for that message. Section headers and a missing adapter are
     * ignored.
     */
    private void selectAttachment(View view, int position) {
        if (adapter == null) {
            return;
        }
        ChatMessage item = adapter.getItemAt(position);
        if (MessageListAdapter.isSectionHeader(item)) {
            return;
        }
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
        adapter.selectedPosition = position;
        selectedPosition = position;
        if (activity != null) {
            ChatActivity chatActivity = activity;
            // An action mode that is already open is flagged as restarting and finished, and a
            // fresh one is started for the newly chosen message.
            if (chatActivity.actionModeActive) {
                chatActivity.actionModeRestarting = true;
                chatActivity.finishActionMode();
            }
            chatActivity.selectedMessage = item;
            chatActivity.actionMode = chatActivity.startActionMode(chatActivity.new MessageActionModeCallback());
        }
    }

    /**
     * Starts a roster subscription to the peer on a pool thread, but only when the id is
     * non-empty, the presence connection is up and no subscription exists yet. It is called on
     * resume and after each XMPP status event.
     */
    public static void requestSubscriptionIfNeeded(String jid) {
        if (ValueChecks.hasText(jid)
                && PresenceManager.getInstance().isConnected()
                && !PresenceManager.getInstance().isSubscribed(jid)) {
            AsyncTaskExecutor.executeOnThreadPool(new RosterSubscribeTask(jid));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ValueChecks.hasText(getChatId())) {
            // Marks this chat as active under NotificationType.CHAT; onPause clears it.
            AccountManager2.getInstance().setActiveChat(AccountManager2.NotificationType.CHAT, getChatId());
            // Loads the chat's messages off the main thread, with the handler passed along for the
            // result.
            AsyncTaskExecutor.executeOnThreadPool(new LoadChatMessagesTask(handler, getChatId()));
        }
        // Runs even without a chat id; the helper then returns at once.
        requestSubscriptionIfNeeded(getChatId());
        updatePresenceSubtitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Withdraws a composing state sent earlier, so the peer is not left seeing typing after
        // the screen is left.
        if (composingSent && PresenceManager.getInstance() != null) {
            composingSent = false;
            PresenceManager.getInstance().clearComposing(getChatId());
        }
        // Saves the current input as the chat's draft, including an empty one, which replaces any
        // older draft.
        if (viewHolder.chatText.getText() != null && ValueChecks.hasText(getChatId())) {
            AppConfig.getInstance()
                    .prefsEditor
                    .putString("outline" + getChatId(), viewHolder.chatText.getText().toString())
                    .apply();
        }
        AccountManager2.getInstance().clearActiveChat(AccountManager2.NotificationType.CHAT);
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ValueChecks.hasText(getChatId())) {
            AsyncTaskExecutor.executeOnThreadPool(new DeleteMessagesTask(getChatId(), false));
        }
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        // Discards any unsent recording and stops the panel's recorder and player.
        if (audioController != null) {
            audioController.deleteRecording();
            audioController.stop();
            audioController = null;
        }
        // Stops the adapter's player used for audio messages inside the list.
        if (adapter != null) {
            adapter.audioPlayer.stop();
            adapter.audioPlayer = null;
        }
        System.gc();
    }

    /**
     * After older messages are prepended, moves to where the old top row now sits: rows added,
     * plus one, plus the prefetch threshold. Example: 50 rows before and 80 after give 80 - 50 + 1
     * + 4 = 35.
     */
    private void restoreScrollPosition() {
        scrollToPosition(adapter.getCount() - previousItemCount + 1 + PREFETCH_THRESHOLD);
    }

    /**
     * 1,000,000 is larger than any item count, and ListView brings an out-of-range selection back
     * to its last row, so the newest message is shown.
     */
    private void scrollToBottom() {
        scrollToPosition(1_000_000);
    }

    /**
     * Posted to the list so it runs after the current message is done, e.g. after the
     * notifyDataSetChanged issued in MESSAGES_LOAD_OK.
     */
    private void scrollToPosition(int position) {
        listView.post(() -> selectListPosition(position));
    }

    private void selectListPosition(int position) {
        listView.setSelection(position);
        listView.clearFocus();
    }

    private void registerLayoutListener() {
        viewHolder.chatMain.getViewTreeObserver().addOnGlobalLayoutListener(this::updateKeyboardState);
    }

    /**
     * Keyboard height is the root height minus the visible window frame minus both system bars.
     * Example: root 2000, frame from 0 to 1100, status bar 60 and navigation bar 120 give 2000 -
     * 1100 - 60 - 120 = 720; with no keyboard, the frame covers that gap and the result drops to
     * about zero.
     */
    private void updateKeyboardState() {
        Rect chatMainRect = new Rect();
        viewHolder.chatMain.getWindowVisibleDisplayFrame(chatMainRect);
        keyboardHeight = viewHolder.chatMain.getRootView().getHeight()
                - (chatMainRect.bottom - chatMainRect.top) - statusBarHeight - navigationBarHeight;
        // Only a taller height is persisted, so the saved value is the largest keyboard seen.
        if (savedKeyboardHeight < keyboardHeight) {
            savedKeyboardHeight = keyboardHeight;
            AppConfig.getInstance()
                    .prefsEditor
                    .putInt("prefs_smiley_container_height", keyboardHeight)
                    .apply();
        }
        // An open keyboard hides the emoji panel. After the emoji button has closed the keyboard,
        // emojiPanelPending opens the panel in its place.
        if (keyboardHeight > 0) {
            if (viewHolder.isSmileyPanelVisible()) {
                viewHolder.setSmileyPanelVisible(false);
            }
        } else if (emojiPanelPending) {
            emojiPanelPending = false;
            viewHolder.setSmileyPanelVisible(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the input scrolls to the newest message after a short delay.
            case R.id.etChatText:
                scheduleScrollToEnd();
                break;
            // Taps on these areas and on the attachment cancel control only close the attachment
            // menu.
            case R.id.llControlClickContainer:
            case R.id.llSmileyClickContainer:
            case R.id.attachment_cancel:
            case R.id.attachment_click_container:
                viewHolder.hideAttachmentMenu();
                break;
            // The send button doubles as the attachment button: in attachmentMode, which
            // afterTextChanged sets while there is no text or no recipient, it opens the menu.
            // Otherwise it requires a recipient and then non-empty text before sending.
            case R.id.ivSend:
                if (viewHolder.attachmentMode) {
                    if (!viewHolder.isAttachmentMenuOpen()) {
                        viewHolder.showAttachmentMenu();
                    }
                } else if (ValueChecks.isEmptyText(getChatId()) && ValueChecks.isEmptyText(getChatName())) {
                    activity.contactSearchView.requestFocus();
                    activity.contactSearchView.setError(getText(R.string.messages_attach_no_recipient));
                } else if (ValueChecks.isEmptyText(viewHolder.chatText.getText())) {
                    viewHolder.chatText.requestFocus();
                    viewHolder.chatText.setError(getText(R.string.messages_no_text));
                } else {
                    // createMessage fills in the peer, the time and the states; only the body is
                    // added here.
                    ChatMessage chatMessage = createMessage();
                    chatMessage.body = viewHolder.chatText.getText().toString();
                    sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
                }
                break;
            // Opening emojis over an open keyboard takes two steps: hide the keyboard and set
            // emojiPanelPending, then updateKeyboardState opens the panel once the layout shows
            // the keyboard gone. Closing the panel brings the keyboard back.
            case R.id.ivAddSmiley:
                if (!viewHolder.isSmileyPanelVisible()) {
                    if (keyboardHeight > 0) {
                        emojiPanelPending = true;
                        if (activity.getCurrentFocus() != null) {
                            UiUtils.hideKeyboardFromView(activity.getApplicationContext(), activity.getCurrentFocus());
                        }
                    } else {
                        viewHolder.setSmileyPanelVisible(true);
                    }
                } else {
                    viewHolder.setSmileyPanelVisible(false);
                    if (activity.getCurrentFocus() != null) {
                        UiUtils.showKeyboardForView(activity, activity.getCurrentFocus());
                    }
                }
                scheduleScrollToEnd();
                break;
            case R.id.smileyTabsDelete:
                // A DEL key-down is sent to the input, so the emoji delete button acts like
                // backspace.
                KeyEvent deleteEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                viewHolder.chatText.dispatchKeyEvent(deleteEvent);
                break;
            // Each attachment action closes the menu first. Actions that need permissions start
            // only when the permission check passes; otherwise the clicked view is stored in
            // pendingView.
            case R.id.attachment_video:
                viewHolder.hideAttachmentMenu();
                if (ActivityHelper.checkAndRequestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                        RequestCode.ASK_CAMERA_PERMISSION)) {
                    startActivityForResult(new Intent(activity, VideoCaptureActivity.class),
                            RequestCode.CAPTURE_VIDEO.ordinal());
                } else {
                    pendingView = v;
                }
                break;
            case R.id.attachment_contact:
                viewHolder.hideAttachmentMenu();
                // ChooseContactActivity opens in share mode, and the chosen contact comes back as
                // SHARE_CONTACT.
                Intent contactIntent = new Intent(activity, ChooseContactActivity.class);
                contactIntent.putExtra("extra_share_contact", true);
                startActivityForResult(contactIntent, RequestCode.SHARE_CONTACT.ordinal());
                break;
            case R.id.attachment_location:
                viewHolder.hideAttachmentMenu();
                if (ActivityHelper.checkAndRequestPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION, RequestCode.ASK_LOCATION_PERMISSION)) {
                    // MapActivity returns the chosen place as GET_LOCATION.
                    startActivityForResult(new Intent(activity, MapActivity.class), RequestCode.GET_LOCATION.ordinal());
                } else {
                    pendingView = v;
                }
                break;
            case R.id.attachment_gallery:
                viewHolder.hideAttachmentMenu();
                try {
                    // The picker offers images, videos or both, depending on which attachment
                    // types are enabled; with neither enabled, the break leaves the switch without
                    // opening a picker.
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
                    EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
                } catch (Exception ex) {
                    Logger.logErrorDetailed(this, ex, this.getString(R.string.file_sharing_failure));
                    Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.attachment_camera:
                viewHolder.hideAttachmentMenu();
                if (ActivityHelper.checkAndRequestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RequestCode.ASK_CAMERA_PERMISSION)) {
                    try {
                        // A jpg path from FileStorage is chosen first; the camera writes to it
                        // through EXTRA_OUTPUT, and onActivityResult reads it back.
                        capturedImagePath = FileStorage.getInstance().getImagePath("jpg", true);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(activity, capturedImagePath));
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The camera is launched only if some app handles ACTION_IMAGE_CAPTURE;
                        // otherwise the failure toast is shown.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivityForResult(intent, RequestCode.CAPTURE_IMAGE.ordinal());
                            EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Logger.logErrorDetailed(this, ex, this.getString(R.string.file_sharing_failure));
                        Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    pendingView = v;
                }
                break;
            case R.id.attachment_mic:
                viewHolder.hideAttachmentMenu();
                if (ActivityHelper.checkAndRequestPermission(activity,
                        Manifest.permission.RECORD_AUDIO, RequestCode.ASK_MICROPHONE_PERMISSION)) {
                    // The recorder panel itself is opened by MessageHandler on
                    // ATTACHMENT_AUDIO_RECORDER.
                    handler.sendEmptyMessage(UiEvent.ATTACHMENT_AUDIO_RECORDER.ordinal());
                } else {
                    pendingView = v;
                }
                break;
            case R.id.attachment_audio:
                viewHolder.hideAttachmentMenu();
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Picked audio returns as GALLERY_AUDIO and is handed to SendAudioTask.
                    intent.setType("audio/*");
                    startActivityForResult(intent, RequestCode.GALLERY_AUDIO.ordinal());
                    EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END).from(this));
                } catch (Exception ex) {
                    Logger.logErrorDetailed(this, ex, this.getString(R.string.file_sharing_failure));
                    Toast.makeText(activity.getApplicationContext(), R.string.file_sharing_failure, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvAudioPlayStop:
                // Playback starts only when nothing is playing and no recording is running. A tap
                // during playback stops it, clears the bar and rewinds to 0, and in other states
                // the tap does nothing.
                if (audioController.playerState != AudioController.PlayerState.STATE_PLAYING
                        && audioController.recorderState == AudioController.RecorderState.STATE_STOPPED) {
                    viewHolder.audioProgressBar.setEnabled(true);
                    viewHolder.audioProgressBar.setProgress(0);
                    viewHolder.setAudioButtonsVisible(true, false, true);
                    viewHolder.audioPlayButton.setText(R.string.message_detail_audio_stop);
                    viewHolder.audioStatusText.setText(R.string.message_detail_audio_playing);
                    viewHolder.audioStatusText.setTextColor(Color.RED);
                    audioController.play(null);
                } else if (audioController.playerState == AudioController.PlayerState.STATE_PLAYING
                        && audioController.recorderState == AudioController.RecorderState.STATE_STOPPED) {
                    audioController.stopPlayback(AudioController.PlayerState.STATE_COMPLETED);
                    viewHolder.audioProgressBar.setProgress(0);
                    viewHolder.setAudioButtonsVisible(true, false, true);
                    viewHolder.audioStatusText.setText(R.string.message_detail_audio_pre_play);
                    viewHolder.resetAudioStatusColor();
                    audioController.seekPosition = 0;
                }
                break;
            case R.id.tvAudioRecStop:
                // Recording toggles. When idle, it starts a fresh recording, resetting a stopped
                // recorder first, and locks the seek bar; while recording, it stops and switches
                // the panel to preview. Nothing happens during playback.
                if (audioController.playerState != AudioController.PlayerState.STATE_PLAYING
                        && audioController.recorderState != AudioController.RecorderState.STATE_RECORDING) {
                    if (audioController.recorderState == AudioController.RecorderState.STATE_STOPPED) {
                        audioController.reset();
                    }
                    audioController.startRecording();
                    viewHolder.setAudioButtonsVisible(false, true, false);
                    viewHolder.audioRecButton.setText(R.string.message_detail_audio_stop);
                    viewHolder.audioStatusText.setText(R.string.message_detail_audio_recording);
                    viewHolder.audioStatusText.setTextColor(Color.RED);
                    viewHolder.audioProgressBar.setEnabled(false);
                } else if (audioController.playerState != AudioController.PlayerState.STATE_PLAYING) {
                    audioController.stopRecording(true);
                    viewHolder.setAudioButtonsVisible(true, false, true);
                    viewHolder.audioRecButton.setText(R.string.message_detail_audio_rec);
                    viewHolder.audioStatusText.setText(R.string.message_detail_audio_pre_play);
                    viewHolder.resetAudioStatusColor();
                }
                break;
            case R.id.tvAudioSend:
                // The recording is sent only if the panel is visible, a recipient exists,
                // recording has stopped, and the file has a path and a positive duration.
                if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                    if (ValueChecks.isEmptyText(getChatId()) && ValueChecks.isEmptyText(getChatName())) {
                        activity.contactSearchView.requestFocus();
                        activity.contactSearchView.setError(getText(R.string.messages_attach_no_recipient));
                    } else {
                        String audioPath = audioController.filePath;
                        int totalSeconds = audioController.getPlayerDuration();
                        if (audioController.recorderState == AudioController.RecorderState.STATE_STOPPED
                                && ValueChecks.hasText(audioPath) && totalSeconds > 0) {
                            // The controller is stopped and dropped before sending, so onDestroy
                            // no longer deletes the file being uploaded.
                            audioController.stop();
                            audioController = null;
                            viewHolder.setAudioPanelVisible(false);
                            // A picked audio file already held in pendingAttachment takes the
                            // place of the recording; a pending attachment that is not audio means
                            // nothing is sent.
                            if (pendingAttachment == null) {
                                pendingAttachment = buildAudioMessage(audioPath, totalSeconds);
                            }
                            if (pendingAttachment != null && pendingAttachment.isAudio()) {
                                ChatMessage chatMessage = createMessage();
                                chatMessage.attachment = pendingAttachment;
                                sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
                            }
                        }
                    }
                }
                break;
        }
    }

    private void scheduleScrollToEnd() {
        try {
            // Scrolls 200 ms after the call; any exception from posting is only printed.
            listView.postDelayed(this::smoothScrollToEnd, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void smoothScrollToEnd() {
        listView.smoothScrollToPosition(listView.getCount());
    }

    private void clearDraft() {
        // Writes to the preferences only when a non-empty draft is stored.
        if (ValueChecks.hasText(getChatId())
                && ValueChecks.hasText(AppConfig.getInstance().prefs.getString("outline" + getChatId(), ""))) {
            AppConfig.getInstance()
                    .prefsEditor
                    .putString("outline" + getChatId(), "")
                    .apply();
        }
    }

    /**
     * Main send path for text and attachments; a null message is replaced by a fresh one. A
     * pending media attachment is added when the message has no media and the action is not
     * UPDATE. The message goes out only with a peer id and either text or media; otherwise nothing
     * changes and pendingAttachment is kept.
     */
    private void sendMessage(ChatMessage chatMessage, int action) {
        if (chatMessage == null) {
            chatMessage = createMessage();
        }
        boolean hasAttachment = chatMessage.attachment != null && chatMessage.attachment.isMedia();
        boolean hasPendingAttachment = pendingAttachment != null && pendingAttachment.isMedia();
        if (!hasAttachment && hasPendingAttachment
                && action != FileUploadTask.UploadAction.UPDATE) {
            chatMessage.attachment = pendingAttachment;
            hasAttachment = true;
        }
        if (ValueChecks.hasText(chatMessage.peerJid)
                && (ValueChecks.hasText(chatMessage.body) || hasAttachment)) {
            if (hasAttachment) {
                // Media messages are marked NOT_READY_FOR_SENDING instead of the PENDING state
                // that createMessage sets.
                chatMessage.deliveryState = ChatMessage3.MessageState.NOT_READY_FOR_SENDING;
            }
            // composingSent is cleared before the input is emptied, so the afterTextChanged call
            // that setText("") triggers does not send a separate clear-composing.
            composingSent = false;
            // Unlocks auto-scroll, so loader events move the list to the new message.
            scrollLocked = false;
            pendingAttachment = null;
            viewHolder.chatText.setText("");
            XmppManager.getInstance().sendMessage(chatMessage, action);
            // The stored draft is emptied only after the message has been handed to XmppManager.
            clearDraft();
        }
    }

    /**
     * Builds a text/geolocation attachment from the place, with a roadmap static map URL and an
     * internal jpg path, and sends it with an empty body. Unlike sendMessage, it leaves the input
     * text, the draft and pendingAttachment as they are.
     */
    private void sendLocation(NearbyPlace place) {
        if (place == null) {
            return;
        }
        ChatAttachment attachment = new ChatAttachment();
        if (place != null) {
            attachment.remoteId = this.getChatId();
            attachment.mimeType = "text/geolocation";
            attachment.latitude = place.latitude;
            attachment.longitude = place.longitude;
            attachment.name = place.placeName;
            attachment.address = place.placeAddress;
            double lat = attachment.latitude.doubleValue();
            double lon = attachment.longitude.doubleValue();
            MapUtils.MapType styleId = MapUtils.MapType.roadmap;
            attachment.url = MapUtils.staticMapUrl(lat, lon, styleId);
            attachment.path = FileStorage.getInstance().getInternalImagePath("jpg");
        }

        ChatMessage chatMessage = createMessage();
        chatMessage.body = "";
        chatMessage.attachment = attachment;
        // The message is dropped when there is no peer id, or when the attachment is not a
        // location, image, audio or video.
        if ((ValueChecks.isEmptyText(chatMessage.peerJid)
                || (chatMessage.attachment == null && ValueChecks.isEmptyText(chatMessage.body))
                || (chatMessage.attachment != null
                && !chatMessage.attachment.hasLocation()
                && !chatMessage.attachment.isImage()
                && !chatMessage.attachment.isAudio()
                && !chatMessage.attachment.isVideo()))) {
            return;
        }
        composingSent = false;
        scrollLocked = false;
        XmppManager.getInstance().sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
    }

    /**
     * Creates a new outgoing message for the current chat: timestamped now, already read, not
     * delivered, PENDING. When only a typed name exists, the action bar shows that name, but
     * peerJid stays empty and sendMessage will not send the message.
     */
    private ChatMessage createMessage() {
        if (ValueChecks.isEmptyText(getChatId()) && ValueChecks.hasText(getChatName())) {
            activity.updateActionBar(getChatName());
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.peerJid = getChatId();
        chatMessage.timestamp = System.currentTimeMillis();
        chatMessage.readStatus = ChatMessage3.MessageRead.READ;
        chatMessage.deliveryResult = ChatMessage3.DeliveryResult.NOT_DELIVERED;
        chatMessage.direction = ChatMessage3.MessageDirection.MESSAGE_OUTGOING;
        chatMessage.deliveryState = ChatMessage3.MessageState.PENDING;
        return chatMessage;
    }

    private ChatAttachment buildLocationMessage(NearbyPlace place) {
        ChatAttachment attachment = new ChatAttachment();
        if (place != null) {
            attachment.remoteId = getChatId();
            attachment.mimeType = "text/geolocation";
            attachment.latitude = place.latitude;
            attachment.longitude = place.longitude;
            attachment.name = place.placeName;
            attachment.address = place.placeAddress;
            double lat = attachment.latitude.doubleValue();
            double lon = attachment.longitude.doubleValue();
            MapUtils.MapType styleId = MapUtils.MapType.roadmap;
            attachment.url = MapUtils.staticMapUrl(lat, lon, styleId);
            attachment.path = FileStorage.getInstance().getInternalImagePath("jpg");
        }
        return attachment;
    }

    /**
     * Makes a text/vcard attachment holding the contact as JSON; a null contact gives an
     * attachment with no fields set, not null.
     */
    private ChatAttachment buildContactMessage(ContactRecord contact) {
        ChatAttachment attachment = new ChatAttachment();
        if (contact != null) {
            attachment.remoteId = getChatId();
            attachment.mimeType = "text/vcard";
            attachment.vcard = contact.toJson();
        }
        return attachment;
    }

    /**
     * Returns null unless there is a path and a positive duration; a valid attachment starts in
     * the UPLOADING state with the fixed audio/m4a type.
     */
    private ChatAttachment buildAudioMessage(String audioPath, int audioDuration) {
        ChatAttachment attachment = new ChatAttachment();
        if (ValueChecks.hasText(audioPath) && audioDuration > 0) {
            attachment.remoteId = getChatId();
            attachment.mimeType = "audio/m4a";
            attachment.path = audioPath;
            attachment.audioDuration = audioDuration;
            attachment.uploadState = ChatAttachment.TransferState.UPLOADING;
            return attachment;
        }
        return null;
    }

    /**
     * Reads the MIME type and duration from the file with MediaMetadataRetriever. It returns null
     * for a null or empty file and for any failure; for example, a file with no duration metadata
     * makes Long.parseLong throw, and the catch returns null.
     */
    private ChatAttachment buildVideoMessage(File video) {
        try {
            ChatAttachment attachment = new ChatAttachment();
            if (video != null && video.length() > 0L) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(video.getAbsolutePath());
                attachment.remoteId = getChatId();
                attachment.path = video.getAbsolutePath();
                attachment.mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                attachment.videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                attachment.uploadState = ChatAttachment.TransferState.UPLOADING;
                return attachment;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Handles results from the pickers and capture screens opened in onClick and MessageHandler.
     * Any non-OK result is logged and clears pendingAttachment, which also cancels a pending image
     * send.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes are RequestCode ordinals and are turned back into the enum here.
        RequestCode requestCodeLoc = RequestCode.fromOrdinal(requestCode);
        Logger.logInfo(this, "onActivityResult, RequestCode: %s", requestCodeLoc);
        if (resultCode != Activity.RESULT_OK) {
            Logger.logError(this, "RequestCode %s failed, resultCode: %d", requestCodeLoc, resultCode);
            pendingAttachment = null;
            return;
        }
        switch (requestCodeLoc) {
            // Only a captured file that exists and is not empty is sent, through SendFileTask; the
            // path is cleared either way.
            case CAPTURE_IMAGE:
                File imageFile = new File(capturedImagePath);
                boolean capturedImageExists = imageFile.exists();
                long capturedImageSize = imageFile.length();
                Logger.logInfo(this, "image exists: %b, image size: %.4fMB, image path: %s",
                        capturedImageExists, capturedImageSize / (double) BYTES_PER_MB, imageFile.getPath());
                if (capturedImageExists && capturedImageSize > 0L) {
                    AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, capturedImagePath));
                }
                capturedImagePath = null;
                break;
            // Gallery videos are compressed into an internal file whose extension comes from their
            // MIME type. If compression is cancelled, fails or throws, the original URI goes to
            // SendFileTask; non-video files go there directly.
            case GALLERY_IMAGE_VIDEO:
                if (intent != null && intent.getData() != null) {
                    Uri uri = intent.getData();
                    Logger.logInfo(this, "New gallery file URI: %s", uri);
                    ContentResolver resolver = activity.getContentResolver();
                    String mimeType = resolver.getType(uri);
                    Dialog2 dialog = null;
                    if (mimeType != null && mimeType.startsWith("video")) {
                        dialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
                        try {
                            ContentResolver cr = activity.getContentResolver();
                            String videoMimeType = cr.getType(uri);
                            File outputFile = FileStorage.getInstance()
                                    .getInternalVideoFile(MimeTypeMap.getSingleton().getExtensionFromMimeType(videoMimeType));
                            FileDescriptor videoFd = null;
                            ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                            if (pfd != null) {
                                videoFd = pfd.getFileDescriptor();
                            }
                            // dialog is assigned twice, so it cannot be captured by the listener
                            // directly; these copies can.
                            Dialog2 progressDialog = dialog;
                            Uri inputUri = uri;
                            File compressedFile = outputFile;
                            VideoCompressor.CompressionListener compressionListener = new VideoCompressor.CompressionListener() {
                                @Override
                                public void onProgress(final double progress) {
                                    if (progressDialog != null) {
                                        progressDialog.show();
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    // The compressed file then goes through the size check and the
                                    // send in sendUncompressedVideo.
                                    sendUncompressedVideo(compressedFile);
                                    Logger.logInfo(MessageDetailFragment.class, "Compressed file size: %.4fMB",
                                            compressedFile.length() / (double) BYTES_PER_MB);
                                }

                                @Override
                                public void onCancelled() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Logger.logError(MessageDetailFragment.class,
                                            "Video compression cancelled! Sending uncompressed video");
                                    AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, inputUri));
                                }

                                @Override
                                public void onError(Exception exception) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Logger.logError(MessageDetailFragment.class,
                                            "Video compression failed! Sending uncompressed video");
                                    AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, inputUri));
                                }
                            };
                            // A missing descriptor is turned into an exception, so the catch below
                            // falls back to sending the original.
                            if (videoFd == null) {
                                throw new NullPointerException("Loading FileDescriptor failed!");
                            }
                            VideoCompressor.getInstance().compress(videoFd, compressedFile.getAbsolutePath(),
                                    new CompressionConfig(VideoFormatProvider.fromName(
                                            AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))),
                                    compressionListener);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Logger.logError(this, "Video compression Exception! Sending uncompressed video");
                            AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, uri));
                        }
                    } else {
                        AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, uri));
                    }
                    capturedImagePath = null;
                }
                break;
            // ImageGalleryActivity confirmed the image that IMAGE_ATTACHMENT_CREATE_OK opened, so
            // the held attachment is sent now.
            case GALLERY_IMAGE_SEND:
                if (pendingAttachment != null && pendingAttachment.isImage()) {
                    ChatMessage chatMessage = createMessage();
                    chatMessage.attachment = pendingAttachment;
                    sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
                }
                break;
            case GALLERY_AUDIO:
                if (intent != null && intent.getData() != null) {
                    Uri audioUri = intent.getData();
                    Logger.logInfo(this, "New audio file URI: %s", audioUri);
                    AsyncTaskExecutor.executeOnThreadPool(new SendAudioTask(handler, audioUri));
                }
                break;
            // VideoCaptureActivity returns its file under video_path. It is compressed into a new
            // mp4; on success, the compressed copy is sent and the original deleted, otherwise the
            // original is sent as it is.
            case CAPTURE_VIDEO:
                if (intent != null && ValueChecks.hasText(intent.getStringExtra("video_path"))) {
                    final File videoFile = new File(intent.getStringExtra("video_path"));
                    Dialog2 videoDialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
                    try {
                        Uri videoUri = FileUtils.getUri(activity, videoFile.getAbsolutePath());
                        FileDescriptor inputFd = null;
                        ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(videoUri, "r");
                        if (pfd != null) {
                            inputFd = pfd.getFileDescriptor();
                        }
                        final Dialog2 cameraDialog = videoDialog;
                        final File outputFileForCamera = FileStorage.getInstance().getVideoFile("mp4");
                        final File capturedVideoFile = videoFile;
                        VideoCompressor.CompressionListener cameraListener = new VideoCompressor.CompressionListener() {
                            @Override
                            public void onProgress(final double progress) {
                                if (cameraDialog != null) {
                                    cameraDialog.show();
                                }
                            }

                            @Override
                            public void onComplete() {
                                if (cameraDialog != null) {
                                    cameraDialog.dismiss();
                                }
                                sendUncompressedVideo(outputFileForCamera);
                                Logger.logInfo(MessageDetailFragment.class,
                                        "Input video file size: %.4fMB, Compressed file size: %.4fMB",
                                        capturedVideoFile.length() / (double) BYTES_PER_MB, outputFileForCamera.length() / (double) BYTES_PER_MB);
                                Logger.logInfo(MessageDetailFragment.class,
                                        "Input video file deleted: %b", capturedVideoFile.delete());
                            }

                            @Override
                            public void onCancelled() {
                                if (cameraDialog != null) {
                                    cameraDialog.dismiss();
                                }
                                Logger.logError(MessageDetailFragment.class,
                                        "Video compression cancelled! Sending uncompressed video with file size: %.4fMB",
                                        capturedVideoFile.length() / (double) BYTES_PER_MB);
                                sendUncompressedVideo(capturedVideoFile);
                            }

                            @Override
                            public void onError(Exception exception) {
                                if (cameraDialog != null) {
                                    cameraDialog.dismiss();
                                }
                                Logger.logError(MessageDetailFragment.class,
                                        "Video compression failed! Sending uncompressed video with file size: %.4fMB",
                                        capturedVideoFile.length() / (double) BYTES_PER_MB);
                                sendUncompressedVideo(capturedVideoFile);
                            }
                        };
                        if (inputFd == null) {
                            throw new NullPointerException("Loading FileDescriptor failed!");
                        }
                        VideoCompressor.getInstance().compress(inputFd, outputFileForCamera.getAbsolutePath(),
                                new CompressionConfig(VideoFormatProvider.fromName(
                                        AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))),
                                cameraListener);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (videoDialog != null) {
                            videoDialog.dismiss();
                        }
                        Logger.logError(this, "Video compression Exception! Sending uncompressed video with file size: %.4fMB",
                                videoFile.length() / (double) BYTES_PER_MB);
                        sendUncompressedVideo(videoFile);
                    }
                }
                break;
            // A shared contact is sent both as share text in the body and as a vcard attachment.
            case SHARE_CONTACT:
                if (intent != null) {
                    ContactRecord contact = intent.getParcelableExtra("CONTACT_CHOOSE_RESULT");
                    if (contact != null) {
                        ChatMessage chatMessage = createMessage();
                        chatMessage.body = contact.toShareText();
                        chatMessage.attachment = buildContactMessage(contact);
                        sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
                    }
                }
                break;
            // The chosen place goes to sendLocation, which builds and checks the location
            // attachment.
            case GET_LOCATION:
                if (intent != null && intent.getParcelableExtra("extra_geo_location") != null) {
                    NearbyPlace place = intent.getParcelableExtra("extra_geo_location");
                    sendLocation(place);
                }
                break;
        }
    }

    /**
     * Final check before a video file is sent: it must exist, be non-empty and be no larger than
     * the configured maximum plus 2 MiB. A missing or empty file gets the not-found toast and a
     * larger one gets the limit toast; a null file is ignored.
     */
    private void sendUncompressedVideo(final File video) {
        if (video != null) {
            boolean videoExists = video.exists();
            long videoSize = video.length();
            Logger.logInfo(this, "video exists: %b, video size: %.4fMB, video path: %s",
                    videoExists, video.length() / (double) BYTES_PER_MB, video.getPath());
            if (videoExists && videoSize > 0L) {
                // a file may exceed the configured maximum by up to 2 MB
                if (AppConfig.getInstance().getVideoMaxBytes() + 2097152L >= video.length()) {
                    ChatMessage chatMessage = createMessage();
                    // buildVideoMessage can still return null, e.g. when the duration cannot be
                    // read, and then nothing is sent.
                    chatMessage.attachment = buildVideoMessage(video);
                    if (chatMessage.attachment != null) {
                        sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.message_detail_video_to_large,
                            AppConfig.getInstance().getIntById(R.string.filesharing_video_max_mb)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, R.string.message_detail_video_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a video attachment delivered by VIDEO_ATTACHMENT_CREATE_OK, stamped with the chat id,
     * under the same size rule as sendUncompressedVideo.
     */
    private void sendVideoAttachment(ChatAttachment videoAttachment) {
        if (videoAttachment != null && videoAttachment.isVideo()) {
            videoAttachment.remoteId = getChatId();
            File video = FileUtils.getFileIfEnabled(videoAttachment.path);
            if (video != null) {
                Logger.logInfo(MessageDetailFragment.class, "video exists: %b, video size: %.4fMB, video path: %s",
                        video.exists(), video.length() / (double) BYTES_PER_MB, video.getPath());
                if (video.length() > 0L
                        && AppConfig.getInstance().getVideoMaxBytes() + 2097152L >= video.length()) {
                    ChatMessage chatMessage = createMessage();
                    chatMessage.attachment = videoAttachment;
                    sendMessage(chatMessage, FileUploadTask.UploadAction.CREATE);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.message_detail_video_to_large,
                            AppConfig.getInstance().getIntById(R.string.filesharing_video_max_mb)), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void compressVideoFromUri(final Uri videoUri) {
        Dialog2 progressDialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
        try {
            ContentResolver cr = activity.getContentResolver();
            String mimeType = cr.getType(videoUri);
            final File outputFile = FileStorage.getInstance().getInternalVideoFile(
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
            FileDescriptor videoFd = null;
            ParcelFileDescriptor pfd = cr.openFileDescriptor(videoUri, "r");
            if (pfd != null) {
                videoFd = pfd.getFileDescriptor();
            }

            VideoCompressor.CompressionListener compressionListener = new VideoCompressor.CompressionListener() {
                @Override
                public void onProgress(final double progress) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onComplete() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    sendUncompressedVideo(outputFile);
                    Logger.logInfo(MessageDetailFragment.class, "Compressed file size: %.4fMB",
                            outputFile.length() / (double) BYTES_PER_MB);
                }

                @Override
                public void onCancelled() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment.class,
                            "Video compression cancelled! Sending uncompressed video");
                    AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, videoUri));
                }

                @Override
                public void onError(Exception exception) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment.class,
                            "Video compression failed! Sending uncompressed video");
                    AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, videoUri));
                }
            };
            if (videoFd == null) {
                throw new NullPointerException("Loading FileDescriptor failed!");
            }
            VideoCompressor.getInstance().compress(videoFd, outputFile.getAbsolutePath(),
                    new CompressionConfig(VideoFormatProvider.fromName(
                            AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))),
                    compressionListener);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Logger.logError(this, "Video compression Exception! Sending uncompressed video");
            AsyncTaskExecutor.executeOnThreadPool(new SendFileTask(handler, videoUri));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void compressAndSendVideo(final File inputVideo) {
        Dialog2 progressDialog = new MessageDialog(activity, R.string.dialog_compress_video).getDialog();
        try {
            Uri videoUri = FileUtils.getUri(activity, inputVideo.getAbsolutePath());
            FileDescriptor videoFd = null;
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(videoUri, "r");
            if (pfd != null) {
                videoFd = pfd.getFileDescriptor();
            }
            final File outputFile = FileStorage.getInstance().getVideoFile("mp4");
            final File inputFile = inputVideo;

            VideoCompressor.CompressionListener compressionListener = new VideoCompressor.CompressionListener() {
                @Override
                public void onProgress(final double progress) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onComplete() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    sendUncompressedVideo(outputFile);
                    Logger.logInfo(MessageDetailFragment.class,
                            "Input video file size: %.4fMB, Compressed file size: %.4fMB",
                            inputFile.length() / (double) BYTES_PER_MB, outputFile.length() / (double) BYTES_PER_MB);
                    Logger.logInfo(MessageDetailFragment.class,
                            "Input video file deleted: %b", inputFile.delete());
                }

                @Override
                public void onCancelled() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment.class,
                            "Video compression cancelled! Sending uncompressed video with file size: %.4fMB",
                            inputFile.length() / (double) BYTES_PER_MB);
                    sendUncompressedVideo(inputFile);
                }

                @Override
                public void onError(Exception exception) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Logger.logError(MessageDetailFragment.class,
                            "Video compression failed! Sending uncompressed video with file size: %.4fMB",
                            inputFile.length() / (double) BYTES_PER_MB);
                    sendUncompressedVideo(inputFile);
                }
            };
            if (videoFd == null) {
                throw new NullPointerException("Loading FileDescriptor failed!");
            }
            VideoCompressor.getInstance().compress(videoFd, outputFile.getAbsolutePath(),
                    new CompressionConfig(VideoFormatProvider.fromName(
                            AppConfig.getInstance().getStringById(R.string.filesharing_video_compression_format))),
                    compressionListener);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Logger.logError(this, "Video compression Exception! Sending uncompressed video with file size: %.4fMB",
                    inputVideo.length() / (double) BYTES_PER_MB);
            sendUncompressedVideo(inputVideo);
        }
    }

    public void onEventMainThread(ImageLoaderFinish event) {
        // Loader completions jump to the newest message only when the list is not moving and the
        // user has not scrolled up.
        if (!scrolling && !scrollLocked) {
            scrollToPosition(1_000_000);
        }
    }

    public void onEventMainThread(FileLoaderFinish event) {
        if (!scrolling && !scrollLocked) {
            scrollToPosition(1_000_000);
        }
    }

    public void onEventMainThread(XmppUpdatePresenceEvent event) {
        // Presence changes for other contacts are ignored.
        if (event.jid.equals(getChatId())) {
            updatePresenceSubtitle();
        }
    }

    public void onEventMainThread(UpdateContacts event) {
        // Refreshes the title from the chat id when contacts change.
        activity.updateActionBar(getChatId());
    }

    public void onEventMainThread(XmppStatusEvent event) {
        Logger.logInfo(this, "XmppStatusEvent: %s", event.status);
        // Roster loading refreshes the subtitle; on a disconnect, the dialog shown depends on
        // whether the device has a network connection. After any status event, a missing
        // subscription is requested again.
        switch (event.status) {
            case ROSTER_LOAD_END:
                updatePresenceSubtitle();
                break;
            case DISCONNECT_OR_ERROR:
                if (!DeviceUtils.isNetworkConnected(activity)) {
                    Dialog2 networkDialog = new NetworkErrorDialog(activity).getDialog();
                    if (networkDialog != null) {
                        networkDialog.show();
                    }
                } else {
                    Dialog2 serverDialog = new ServerErrorDialog(activity).getDialog();
                    if (serverDialog != null) {
                        serverDialog.show();
                    }
                }
                break;
        }
        requestSubscriptionIfNeeded(getChatId());
    }

    public void onEventMainThread(UpdateChat event) {
        AsyncTaskExecutor.executeOnThreadPool(new LoadChatMessagesTask(handler, getChatId()));
    }

    /**
     * Removes a deleted chat message from the list while keeping the list's audio player in step.
     * If the deleted message is the one playing, playback stops, the holder shows play with an
     * empty bar and its position becomes NONE; otherwise the holder's position moves back by one
     * row.
     */
    public void onEventMainThread(MessageDeleted event) {
        if (!(event.message instanceof ChatMessage)) {
            return;
        }
        ChatMessage chatMessage = (ChatMessage) event.message;
        if (adapter.currentAudioHolder != null) {
            ChatMessage nowPlaying = adapter.getItemAt(adapter.currentAudioHolder.position);
            if (nowPlaying == null || !nowPlaying.equals(chatMessage)) {
                adapter.currentAudioHolder.position--;
            } else {
                adapter.currentAudioHolder.setControlImage(R.drawable.ic_play);
                adapter.currentAudioHolder.setProgressAndMax(0, 1);
                adapter.currentAudioHolder.position = NONE;
                adapter.audioPlayer.stopPlayback(AudioController.PlayerState.STATE_COMPLETED);
                adapter.audioPlayer.seekPosition = 0;
            }
        }
        adapter.items.remove(chatMessage);
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(XmppUpdateChatStateEvent event) {
        if (ValueChecks.textEquals(event.jid, getChatId())) {
            // A composing state shows the typing subtitle; any other state goes back to the
            // presence subtitle.
            if (event.state == org.jivesoftware.smackx.chatstates.ChatState.composing) {
                setSubtitleRes(R.string.ab_subtitle_message_typing);
            } else {
                updatePresenceSubtitle();
            }
        }
    }

    /**
     * Any last-activity answer re-arms updatePresenceSubtitle so it can request presence again.
     */
    public void onEventMainThread(XmppUpdateLastActivityEvent event) {
        presenceRequested.set(false);
        if (ValueChecks.textEquals(event.jid, getChatId())) {
            // A known last activity is shown as a relative date; without one, the contact is shown
            // as offline.
            if (event.lastActivity != null) {
                setSubtitle(UiUtils.formatRelativeDate(activity, event.lastActivity.longValue()));
            } else {
                setSubtitleRes(R.string.ab_subtitle_message_offline);
            }
        }
    }

    /**
     * Inserts the emoticon text at the cursor, passes the whole input through addSmileys again,
     * and puts the cursor after the insertion. Example: "hi there" with the cursor at 2 and ":)"
     * gives "hi:) there" with the cursor at 4; an empty input takes the else branch with the
     * cursor at 0 and becomes just the emoticon.
     */
    public void onEventMainThread(InsertEmoticon event) {
        String emoticonText = event.emoticon;
        CharSequence currentText = viewHolder.chatText.getText();
        int cursorPos = viewHolder.chatText.getSelectionStart();
        String newText;
        if (ValueChecks.hasText(currentText) && currentText.length() == cursorPos) {
            newText = currentText + emoticonText;
        } else {
            String afterCursor = currentText.toString().substring(cursorPos, currentText.length());
            String beforeCursor = currentText.toString().substring(0, cursorPos);
            newText = beforeCursor + emoticonText + afterCursor;
        }
        viewHolder.chatText.setText(smileyManager.addSmileys(activity, newText));
        viewHolder.chatText.setSelection(cursorPos + emoticonText.length());
    }

    /**
     * Only subscribed contacts get a subtitle here. Online contacts show the online text;
     * otherwise a single last-activity request is sent, and the reply event sets the subtitle and
     * re-arms the flag. For an unsubscribed contact the subtitle is left as it is.
     */
    public final void updatePresenceSubtitle() {
        if (PresenceManager.getInstance().isSubscribed(getChatId())) {
            if (PresenceManager.getInstance().isOnline(getChatId())) {
                setSubtitleRes(R.string.ab_subtitle_message_online);
            } else if (presenceRequested.compareAndSet(false, true)) {
                PresenceManager.getInstance().requestLastActivity(getChatId());
            }
        }
    }

    private boolean closeOpenPanels() {
        boolean wasOpen = false;
        if (viewHolder.smileyContainer.getVisibility() == View.VISIBLE) {
            viewHolder.smileyContainer.setVisibility(View.GONE);
            viewHolder.smileyButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.emoji_show_emoji));
            wasOpen = true;
        }
        if (viewHolder.isAttachmentMenuOpen()) {
            viewHolder.hideAttachmentMenu();
            wasOpen = true;
        }
        if (viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
            viewHolder.setAudioPanelVisible(false);
            viewHolder.resetAudioView();
            if (audioController != null) {
                audioController.stop();
                audioController.deleteRecording();
            }
            audioController = null;
            wasOpen = true;
        }
        return wasOpen;
    }

    /**
     * Connects the emoji pager to its tab strip and gives the tabs the handler, which is where
     * PAGE_CHANGED is handled. The recent page 0 opens first only when favorites are stored;
     * otherwise page 1 opens.
     */
    private void setupEmojiPager() {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentPagerAdapter pagerAdapter = new EmojiPagerAdapter(fm);
        viewHolder.smileyPager.setAdapter(pagerAdapter);
        viewHolder.smileyPager.setPageMargin(0);
        EmojiTabProvider tabFactory = new EmojiTabFactory();
        viewHolder.smileyTabs.setAdapter(tabFactory);
        viewHolder.smileyTabs.setViewPager(viewHolder.smileyPager);
        viewHolder.smileyTabs.setHandler(handler);
        String favorites = AppConfig.getInstance().prefs.getString("prefs_favorite_emojis", null);
        if (ValueChecks.hasText(favorites)) {
            viewHolder.smileyPager.setCurrentItem(0);
        } else {
            viewHolder.smileyPager.setCurrentItem(1);
        }
    }

    private void insertEmoticonText(String emoticon) {
        CharSequence text = viewHolder.chatText.getText();
        int cursorPos = viewHolder.chatText.getSelectionStart();
        String newText;
        if (ValueChecks.hasText(text) && text.length() == cursorPos) {
            newText = text + emoticon;
        } else {
            String afterCursor = text.toString().substring(cursorPos, text.length());
            String beforeCursor = text.toString().substring(0, cursorPos);
            newText = beforeCursor + emoticon + afterCursor;
        }
        viewHolder.chatText.setText(smileyManager.addSmileys(activity, newText));
        viewHolder.chatText.setSelection(cursorPos + emoticon.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Keeps two things in step with the input: the composing state reported to the peer, and the
     * send button's mode.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (ValueChecks.hasText(getChatId()) && PresenceManager.getInstance() != null) {
            // The first non-empty text reports composing once, and only if the peer is online;
            // clearing the input reports the end once. composingSent keeps either report from
            // repeating on each keystroke.
            if (!composingSent && ValueChecks.hasText(text)) {
                composingSent = true;
                PresenceManager presenceManager = PresenceManager.getInstance();
                String jid = getChatId();
                if (presenceManager.isOnline(jid)) {
                    AsyncTaskExecutor.executeOnThreadPool(new SendChatStateTask(jid, ChatState.composing));
                }
            } else if (composingSent && ValueChecks.isEmptyText(text)) {
                composingSent = false;
                PresenceManager.getInstance().clearComposing(getChatId());
            }
        }
        // With a recipient and text, the button becomes send, animating from the attach icon if
        // attachments are enabled or taking the accent tint otherwise. Without them, it goes back
        // to attach or is tinted grey with 0xffa8a8a8. attachmentMode makes each animation play
        // only on an actual change.
        if ((ValueChecks.hasText(getChatId()) || ValueChecks.hasText(getChatName()))
                && ValueChecks.hasText(viewHolder.chatText.getText())) {
            if (AppConfig.getInstance().isEnableChatAttachments()) {
                if (viewHolder.attachmentMode) {
                    viewHolder.sendButton.setImageDrawable(viewHolder.attachToSendIcon);
                    viewHolder.attachToSendIcon.start();
                    viewHolder.attachmentMode = false;
                }
            } else {
                viewHolder.sendButton.setColorFilter(ContextCompat.getColor(activity, R.color.accentColor),
                        PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (AppConfig.getInstance().isEnableChatAttachments()) {
                if (!viewHolder.attachmentMode) {
                    viewHolder.sendButton.setImageDrawable(viewHolder.sendToAttachIcon);
                    viewHolder.sendToAttachIcon.start();
                    viewHolder.attachmentMode = true;
                }
            } else {
                viewHolder.sendButton.setColorFilter(0xffa8a8a8, PorterDuff.Mode.SRC_IN);
            }
        }
        // Typing clears the error left by a refused send.
        if (ValueChecks.hasText(viewHolder.chatText.getError()) && ValueChecks.hasText(text)) {
            viewHolder.chatText.setError(null);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit closes an open attachment menu.
        if (viewHolder.isAttachmentMenuOpen()) {
            viewHolder.hideAttachmentMenu();
        }
    }

    private boolean hasInput() {
        return (ValueChecks.hasText(getChatId()) || ValueChecks.hasText(getChatName()))
                && ValueChecks.hasText(viewHolder.chatText.getText());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar uses the same units as the arg1 and arg2 values that AUDIO_TIMER_TICK puts on
        // it, so the progress goes straight to seekTo and to the time label.
        if (audioController != null) {
            audioController.seekTo(seekBar.getProgress());
            viewHolder.progressTimeText.setText(UiUtils.formatMinutesSeconds(seekBar.getProgress()));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolling up locks auto-scroll. Within the first rows it also requests the page before
        // adapter.minId, unless a load is already running or the start has been reached. Example:
        // moving from row 6 to row 3 starts a load, since 3 <= 4.
        if (lastFirstVisibleItem > firstVisibleItem) {
            scrollLocked = true;
            if (!loadingOlder && firstVisibleItem <= PREFETCH_THRESHOLD && !reachedStart) {
                // The count is stored before the request so restoreScrollPosition can compute how
                // many rows arrived.
                previousItemCount = adapter.getCount();
                AsyncTaskExecutor.executeOnThreadPool(new LoadChatMessagesTask(handler, getChatId(), adapter.minId));
                loadingOlder = true;
            }
        }
        // Scrolling down unlocks only when the previous first row was beyond the threshold, e.g.
        // moving from 5 to 6; moving from 2 to 3 keeps the lock.
        if (lastFirstVisibleItem < firstVisibleItem && lastFirstVisibleItem > PREFETCH_THRESHOLD) {
            scrollLocked = false;
        }
        lastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            scrolling = true;
        } else {
            scrolling = false;
        }
    }

    private void clearSelection() {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView = null;
        }
        adapter.selectedPosition = NONE;
    }

    /**
     * Handles UiEvent messages posted by code that was given this handler, such as tasks, the
     * adapter, the emoji tabs and the audio controllers, and applies them to the fragment. The
     * fragment is held through a WeakReference, so queued messages do not keep it reachable and
     * are dropped once it is gone.
     */
    static final class MessageHandler extends Handler {
        final WeakReference<MessageDetailFragment> activityRef;

        MessageHandler(MessageDetailFragment owner) {
            this.activityRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            final MessageDetailFragment owner = activityRef.get();
            if (owner == null) {
                return;
            }

            // msg.what carries a UiEvent ordinal.
            UiEvent event = UiEvent.fromOrdinal(msg.what);
            Logger.logVerbose(MessageDetailFragment.class, "MESSAGE RECEIVED: %s", event);
            switch (event) {
                case ATTACHMENT_AUDIO_RECORDER:
                    // Opens an empty recorder panel showing only the record button and reuses a
                    // controller that still exists; ignored when the panel is already visible.
                    if (owner.viewHolder.audioContainer.getVisibility() == View.GONE) {
                        if (owner.audioController == null) {
                            // The controller is given this handler.
                            owner.audioController = new AudioController(this, true);
                        }
                        owner.viewHolder.resetAudioView();
                        owner.viewHolder.setAudioButtonsVisible(false, true, false);
                        owner.viewHolder.setAudioPanelVisible(true);
                        owner.viewHolder.audioProgressBar.setEnabled(false);
                    }
                    break;
                case ATTACHMENT_CREATE_FORMAT_NOK:
                    Toast.makeText(owner.activity, owner.getText(R.string.messages_not_supported), Toast.LENGTH_SHORT).show();
                    break;
                case GET_AUDIO_FILE_PATH_OK:
                    // A picked audio file arrives as the pending attachment and opens the panel in
                    // preview mode with its length shown. The two exceptions from setting up the
                    // controller become the not-found and too-large toasts.
                    owner.pendingAttachment = (ChatAttachment) msg.obj;
                    if (owner.pendingAttachment != null && ValueChecks.hasText(owner.pendingAttachment.path)) {
                        owner.pendingAttachment.remoteId = owner.getChatId();
                        try {
                            owner.audioController = new AudioController(this, owner.pendingAttachment.path);
                            owner.viewHolder.setAudioPanelVisible(true);
                            owner.viewHolder.setAudioButtonsVisible(true, false, true);
                            owner.viewHolder.audioStatusText.setText(R.string.message_detail_audio_pre_rec);
                            owner.viewHolder.resetAudioStatusColor();
                            owner.viewHolder.progressTimeText.setText("00:00");
                            int duration = owner.audioController.preparePlayer();
                            owner.viewHolder.progressTimeMaxText.setText(UiUtils.formatMinutesSeconds(duration));
                        } catch (MessageException ex) {
                            Toast.makeText(owner.activity, R.string.message_detail_audio_not_found, Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        } catch (DeliveryException ex) {
                            Toast.makeText(owner.activity,
                                    owner.activity.getResources().getString(R.string.message_detail_audio_to_large,
                                            AppConfig.getInstance().getIntById(R.string.filesharing_audio_max_mb)),
                                    Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                    break;
                case GET_AUDIO_FILE_PATH_NOK:
                    Toast.makeText(owner.activity, owner.getText(R.string.message_detail_audio_not_found), Toast.LENGTH_SHORT).show();
                    break;
                case GALLERY_ATTACHMENT_CREATE_NOK:
                    Toast.makeText(owner.activity, owner.getText(R.string.messages_attach_no_success), Toast.LENGTH_SHORT).show();
                    break;
                // Loaded messages, whether the first list or an older page, are inserted at the
                // front. An empty result means no older messages remain.
                case MESSAGES_LOAD_OK:
                    ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>) msg.obj;
                    if (ValueChecks.hasListItems(messages)) {
                        int initialSize = owner.adapter.items.size();
                        MessageListAdapter adapter = owner.adapter;
                        int beforeSize = adapter.items.size();
                        adapter.items.addAll(0, messages);
                        adapter.rebuildWithSections();
                        if (adapter.currentAudioHolder != null) {
                            // The playing row's position is shifted by the growth measured after
                            // rebuildWithSections, so any rows that call adds are counted too,
                            // e.g. 20 rows becoming 32 shifts it by 12.
                            adapter.currentAudioHolder.position += adapter.items.size() - beforeSize;
                        }
                        owner.adapter.notifyDataSetChanged();
                        int afterSize = owner.adapter.items.size();
                        // An older page keeps the user's place and shifts the selection by the
                        // number of loaded messages; any other load that grew the list jumps to
                        // the bottom.
                        if (owner.loadingOlder) {
                            owner.restoreScrollPosition();
                            if (owner.selectedPosition >= 0) {
                                owner.selectedPosition = owner.selectedPosition + messages.size();
                                owner.adapter.selectedPosition = owner.selectedPosition;
                            }
                        } else if (initialSize < afterSize) {
                            owner.scrollToBottom();
                        }
                    } else {
                        owner.reachedStart = true;
                    }
                    owner.updatePresenceSubtitle();
                    owner.loadingOlder = false;
                    // no break: the progress values in arg1/arg2 are applied as for a timer tick
                case AUDIO_TIMER_TICK:
                    int currentMs = msg.arg1;
                    int totalMs = msg.arg2;
                    // A zero total leaves the bar untouched. Example: arg1 15000 and arg2 60000
                    // fill a quarter of the bar.
                    if (totalMs != 0) {
                        owner.viewHolder.audioProgressBar.setMax(totalMs);
                        owner.viewHolder.audioProgressBar.setProgress(currentMs);
                        owner.viewHolder.progressTimeText.setText(UiUtils.formatMinutesSeconds(currentMs));
                        owner.viewHolder.progressTimeMaxText.setText(UiUtils.formatMinutesSeconds(totalMs));
                    }
                    break;
                case IMAGE_ATTACHMENT_CREATE_OK:
                    // An image ready to send is first shown in ImageGalleryActivity in send mode,
                    // and the answer comes back as GALLERY_IMAGE_SEND.
                    owner.pendingAttachment = (ChatAttachment) msg.obj;
                    if (owner.pendingAttachment != null) {
                        owner.pendingAttachment.remoteId = owner.getChatId();
                        Intent intent = new Intent(owner.activity, ImageGalleryActivity.class);
                        intent.putExtra("extra_image_send", true);
                        intent.putExtra("extra_image_attachment", owner.pendingAttachment);
                        owner.startActivityForResult(intent, RequestCode.GALLERY_IMAGE_SEND.ordinal());
                    }
                    break;
                case VIDEO_ATTACHMENT_CREATE_OK:
                    // Runs the same size check as a captured video before sending.
                    owner.sendVideoAttachment((ChatAttachment) msg.obj);
                    break;
                case PAGE_CHANGED:
                    // Going back to page 0 reloads favorites into the kept page 0 fragment if it
                    // is attached; the options menu is refreshed on each page change.
                    if (((Integer) msg.obj).intValue() == 0
                            && owner.emojiFragment != null
                            && owner.emojiFragment.isAdded()) {
                        owner.emojiFragment.loadFavorites();
                        owner.emojiFragment.adapter.notifyDataSetChanged();
                    }
                    owner.activity.supportInvalidateOptionsMenu();
                    break;
                case AUDIO_TIMER_FINISH:
                    // Playback reached its end, so the panel goes back to its ready-to-play state.
                    owner.viewHolder.resetAudioStatusColor();
                    owner.viewHolder.audioStatusText.setText(R.string.message_detail_audio_pre_play);
                    owner.viewHolder.setAudioButtonsVisible(true, false, true);
                    owner.viewHolder.audioPlayButton.setText(R.string.message_detail_audio_play);
                    break;
                case AUDIO_LONG_CLICKED:
                    // A long press on an audio row, with its position in arg1 and its view in obj,
                    // selects it like an ordinary long press.
                    int longClickedPos = msg.arg1;
                    View longClickedView = (View) msg.obj;
                    if (longClickedView != null && longClickedPos >= 0) {
                        owner.selectAttachment(longClickedView, longClickedPos);
                    }
                    break;
                case AUDIO_CLICKED:
                    // A tap on an audio row ends any selection and its action mode.
                    if (owner.selectedView != null) {
                        owner.selectedView.setSelected(false);
                        owner.selectedView = null;
                        owner.adapter.selectedPosition = NONE;
                        owner.activity.finishActionMode();
                    }
                    break;
                case RELOAD_ATTACHMENT:
                    ChatMessage reloadMessage = (ChatMessage) msg.obj;
                    // Downloads the attachment again off the main thread.
                    AsyncTaskExecutor.executeOnThreadPool(new FileDownloadTask(reloadMessage));
                    break;
                case REUPLOAD_ATTACHMENT:
                    // Resends with UPDATE, so sendMessage never merges pendingAttachment into the
                    // message.
                    owner.sendMessage((ChatMessage) msg.obj, FileUploadTask.UploadAction.UPDATE);
                    break;
            }
        }
    }
}
