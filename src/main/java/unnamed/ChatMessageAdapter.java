/*
 * Backs a chat list view by holding ChatMessage2 rows and giving the list one view per row.
 * regroupItems sorts the rows by time and puts a day header before each day's first message, and
 * getView creates or recycles a holder for each view type. Audio playback state is shared between
 * the adapter, its AudioController and the one AudioViewHolder kept in playingAudioHolder.
 * MessageHandler updates that holder on timer, seek and play/stop events, and getView re-links it
 * when the playing row is bound again. The insert and remove helpers shift
 * playingAudioHolder.position so it keeps pointing at the same row, and handleItemClick either
 * posts reload or reupload requests to eventHandler or opens the attachment in another activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.bribevik.sip.gui.activities.ImageGalleryActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import net.vtr.softphone.R;

import unnamed.ChatMessage3.ViewType;

public class ChatMessageAdapter extends BaseAdapter
{
    /**
     * Sentinel meaning no row; it is the starting value of selectedPosition, so no row is
     * highlighted until a position is set.
     */
    private final int noPosition = -1;
    /**
     * Key used to look up this chat's entry in ContactRoomCache when refreshing statuses.
     */
    private final String chatId;
    /**
     * After regroupItems this list holds both real messages and the header rows it inserts, so
     * positions count headers too.
     */
    public final ArrayList<ChatMessage2> items = new ArrayList<>();
    /**
     * getView marks only the row at this index as selected; -1 matches no row.
     */
    public int selectedPosition = noPosition;
    /**
     * Both timestamps are set only by regroupItems, from the ends of the sorted list.
     */
    private long oldestTimestamp;
    public long newestTimestamp;
    public final Activity activity;
    private SmileyParser chatInfo;
    /**
     * Receives outward requests such as RELOAD_ATTACHMENT and REUPLOAD_ATTACHMENT, and is handed
     * to every AudioViewHolder.
     */
    public final Handler eventHandler;
    /**
     * Internal handler that receives the audio events; AudioController and the audio holders post
     * to it.
     */
    private final Handler messageHandler;
    /**
     * Last position reported by an AUDIO_TIMER_TICK; getView uses it to restore the seek bar when
     * the playing row is rebound.
     */
    private int audioPosition = 0;
    private int audioDuration = 1;
    /**
     * Created with messageHandler, so its timer events come back to MessageHandler.
     */
    public AudioController audioPlayer;
    // when this is set, we know a specific audioview is active
    public AudioViewHolder playingAudioHolder;

    public ChatMessageAdapter(Activity activity, SmileyParser chatInfo, Handler eventHandler, String chatId) {
        // Must be created before the AudioController below, which is given this handler.
        messageHandler = new MessageHandler(this);
        this.activity = activity;
        this.eventHandler = eventHandler;
        this.chatInfo = chatInfo;
        this.chatId = chatId;

        this.audioPlayer = new AudioController(messageHandler, false);
    }

    private void clearItems() { items.clear(); }

    /**
     * Keeps playingAudioHolder in step with a removal by index. If the playing row itself is
     * removed, its controls are reset to stopped and its position set to -1 so it points at no
     * row.
     */
    private ChatMessage2 removeItemAt(int position) {
        if (this.playingAudioHolder != null) {
            if (this.playingAudioHolder.position == position) {
                this.playingAudioHolder.setControlImage(R.drawable.ic_play);
                this.playingAudioHolder.setProgressAndMax(0, 1);
                this.playingAudioHolder.position = -1;
                this.audioPlayer.playerState = AudioController.PlayerState.STATE_COMPLETED;
                this.audioPlayer.seekPosition = 0;
            } else {
                // since we removed item that is higher up in list than our current
                // playing one, the current playing one's index moves up one.
                this.playingAudioHolder.position--;
            }
        }

        // Returns the removed row; an index outside the list makes ArrayList.remove throw.
        return items.remove(position);
    }

    /**
     * Same bookkeeping as removeItemAt, but the playing row is found by comparing value with the
     * item at playingAudioHolder.position using equals.
     */
    private boolean removeItem(ChatMessage2 value) {
        if (this.playingAudioHolder != null) {
            final ChatMessage2 item = this.getItemAt(this.playingAudioHolder.position);
            if (item != null && item.equals(value)) {
                this.playingAudioHolder.setControlImage(R.drawable.ic_play);
                this.playingAudioHolder.setProgressAndMax(0, 1);
                this.playingAudioHolder.position = -1;
                this.audioPlayer.playerState = AudioController.PlayerState.STATE_COMPLETED;
                this.audioPlayer.seekPosition = 0;
            } else {
                // since we removed item that is higher up in list than our current
                // playing one, the current playing one's index moves up one.
                this.playingAudioHolder.position--;
            }

        }
        // Removes the first element equal to value and reports whether one was found.
        return items.remove(value);
    }

    /**
     * The parameter shadows the items field, which is why the field is written this.items. Rows go
     * to the front and the whole list is then regrouped.
     */
    private boolean prependItems(ArrayList<ChatMessage2> items) {
        int oldSize = this.items.size();
        boolean result = this.items.addAll(0, items);
        regroupItems();
        if (this.playingAudioHolder != null) {
            int newSize = this.items.size();
            // Measured after regrouping, so the shift also counts headers added or removed.
            // Example: 10 rows, 3 new messages from a new earlier day gives 3 plus one header, so
            // 14 rows and the playing position moves down by 4.
            int count = newSize - oldSize;
            this.playingAudioHolder.position += count;
        }
        return result;
    }

    /**
     * Single-row form of prependItems, with the same position shift measured after regrouping.
     */
    private void prependItem(ChatMessage2 item) {
        int oldSize = this.items.size();
        this.items.add(0, item);
        regroupItems();
        if (this.playingAudioHolder != null) {
            int newSize = this.items.size();
            int count = newSize - oldSize;
            this.playingAudioHolder.position += count;
        }
    }

    /**
     * Rebuilds the list into display order with day headers. Every section row made here has a
     * null roomJid, so isBlank drops it on the next run and old headers never pile up. Example:
     * rows at day A, day A, day B become [header A, a1, a2, header B, b1].
     */
    public final void regroupItems() {
        if (ValueChecks.hasListItems(this.items)) {
            // A HashSet drops rows that ChatMessage2's equals and hashCode treat as the same, but
            // it loses their order, so the sort that follows is required.
            removeDuplicates();
            // Ascending by timestamp, so the earliest message is first.
            Collections.sort(this.items, (a, b) -> compareByTime(a, b));
            String previousTimeLabel = "";
            String currentTimeLabel;
            ArrayList<ChatMessage2> messagesWithSections = new ArrayList<>();
            for (ChatMessage2 item : items) {
                // Rows with no roomJid, which includes headers from an earlier run, are skipped,
                // so headers are rebuilt rather than doubled.
                if (item != null && !isBlank(item)) {
                    currentTimeLabel = UiUtils.formatDayMonth(item.timestamp);
                    if (!ValueChecks.textEquals(previousTimeLabel, currentTimeLabel)) {
                        // new section needed
                        messagesWithSections.add(newSectionItem(item.timestamp));
                        previousTimeLabel = currentTimeLabel;
                    }
                    messagesWithSections.add(item);
                }
            }
            // keep track on timestamps for scrolling
            this.oldestTimestamp = this.items.get(this.items.size() - 1).timestamp;
            this.newestTimestamp = this.items.get(0).timestamp;
            // The list is refilled in place rather than reassigned because the field is final and
            // the list view reads it directly.
            this.items.clear();
            this.items.addAll(messagesWithSections);
        }
    }

    /**
     * Ascending order. Example: a at 100 and b at 200 returns -1, so a sorts first; equal
     * timestamps return 0.
     */
    private static int compareByTime(ChatMessage2 a, ChatMessage2 b) {
        if (b.timestamp > a.timestamp)
            return -1;
        else if (b.timestamp == a.timestamp)
            return 0;
        return 1;
    }

    /**
     * Copies the room's occupants, keyed by resource, and writes each matching occupant's display
     * status into the message's displayText.
     */
    public final void refreshStatuses() {
        final ContactRoomCache cache = ContactRoomCache.getInstance();
        HashMap<String, RoomOccupant> occupants = new HashMap<>();
        // With no cache entry for the chat the map stays empty and no message is changed.
        if (cache.containsEntry(this.chatId)) {
            occupants.putAll(cache
                .getEntry(this.chatId)
                .occupants);
        }
        // Messages whose resource has no occupant keep the displayText they already had.
        for (ChatMessage2 m : items) {
            if (occupants.containsKey(m.resource)) {
                RoomOccupant occupant = occupants.get(m.resource);
                m.displayText = occupant.getDisplayStatus();
            }
        }
    }

    private long getNewestTimestamp() { return this.newestTimestamp; }

    private long getOldestTimestamp() { return this.oldestTimestamp; }
    /**
     * Static nested class with only a weak reference to the adapter, so a queued message does not
     * keep the adapter and its activity alive.
     */
    static final class MessageHandler extends Handler {
        final WeakReference<ChatMessageAdapter> ownerRef;
        MessageHandler(ChatMessageAdapter owner) { this.ownerRef = new WeakReference<>(owner); }
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The adapter may already be collected; the event is then dropped.
            ChatMessageAdapter owner = this.ownerRef.get();
            if (msg == null || owner == null)
                return;

            // msg.what carries a UiEvent ordinal; arg1, arg2 and obj mean different things in each
            // case below.
            UiEvent eventType = UiEvent.fromOrdinal(msg.what);
            Logger.logVerbose(ChatMessageAdapter.class,"MESSAGE RECEIVED: %s", eventType);

            switch (eventType) {
                case AUDIO_TIMER_TICK: {
                    // remember last known values
                    owner.audioPosition = msg.arg1;
                    owner.audioDuration = msg.arg2;
                    // Only the linked holder that is marked playing has its seek bar moved.
                    if (owner.playingAudioHolder == null || !owner.playingAudioHolder.playing) {
                        break;
                    }
                    owner.playingAudioHolder.setProgress(owner.audioPosition);

                    break;
                }
                // arg1 is passed on to showStopped as the position.
                case AUDIO_TIMER_FINISH: {
                    int selectedPosition = msg.arg1;
                    if (owner.audioPlayer == null)
                        break;

                    // The stopped state is shown only when the seek bar has reached its maximum,
                    // meaning the clip played to the end.
                    if (owner.playingAudioHolder != null &&
                        owner.playingAudioHolder.seekBar.getMax() == owner.playingAudioHolder.seekBar.getProgress()) {
                        owner.playingAudioHolder.showStopped(selectedPosition);
                    }
                    break;
                }
                // arg1 is the pointer and arg2 the new seek position; obj is the holder whose seek
                // bar moved.
                case AUDIO_SEEKBAR_CHANGE: {
                    int selectedPointer = msg.arg1;
                    int selectedPosition = msg.arg2;
                    AudioViewHolder selectedView = (AudioViewHolder)msg.obj;

                    // Seeking works only on the holder currently playing, matched by message id,
                    // so dragging another row's bar does not move playback.
                    if (selectedPosition < 0 || owner.playingAudioHolder == null ||
                        !ValueChecks.textEquals(selectedView.messageId, owner.playingAudioHolder.messageId)) {
                        break;
                    }

                    // play audio from selected position
                    owner.audioPlayer.seekTo(selectedPosition);
                    owner.playingAudioHolder.progressTimeText.setText(UiUtils.formatMinutesSeconds(selectedPosition));

                    break;
                }
                case AUDIO_PLAY_STOP_PUSHED: {
                    // handler should: if this is the same view that is actively playing, handle stop / resume event
                    // if this is another view
                    // - stop other view
                    // - reset playing view
                    // - start playing audio
                    int viewPosition = msg.arg1;
                    final AudioViewHolder vh = (AudioViewHolder) msg.obj;
                    ChatMessage2 item = null;
                    // getItemAt already returns null out of range, so this check mainly keeps a
                    // negative or stale position from reaching it.
                    if (viewPosition >= 0 && viewPosition < owner.getCount()) {
                        item = owner.getItemAt(viewPosition);
                    }
                    if (vh != null && vh.rootView != null && item != null && item.attachment != null && item.attachment.isAudio()) {
                        final String contentPath = item.attachment.path;
                        // Taken from the tapped row's seek bar, so playback starts where the user
                        // left the thumb.
                        int lastSeekPosition = vh.seekBar.getProgress();
                        if (ValueChecks.hasText(contentPath)) {
                            // new player
                            if (owner.playingAudioHolder == null) {
                                // The handler itself is passed as the holder's first handler,
                                // matching what getView gives new audio holders.
                                owner.playingAudioHolder = new AudioViewHolder(this, owner.eventHandler, vh.rootView, viewPosition, item.messageId);
                                owner.playingAudioHolder.setProgressAndMax(vh.seekBar.getProgress(), item.attachment.audioDuration);
                                owner.playingAudioHolder.setControlImage(R.drawable.ic_pause);
                                owner.playingAudioHolder.seekBar.setEnabled(true);
                                owner.playingAudioHolder.playing = true;

                                owner.audioPlayer.play(contentPath);
                                // Zero means start from the beginning, so no seek is needed.
                                if (lastSeekPosition > 0) {
                                    owner.audioPlayer.seekTo(lastSeekPosition);
                                }
                                break;
                            }
                            // user pressed play/stop on a playing message
                            if (ValueChecks.textEquals(item.messageId, owner.playingAudioHolder.messageId)) {
                                // Playing becomes paused by setting the state to STATE_STOPPED;
                                // any other state resumes.
                                if (owner.audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING) {
                                    owner.playingAudioHolder.setControlImage(R.drawable.ic_play);
                                    owner.audioPlayer.playerState = AudioController.PlayerState.STATE_STOPPED;
                                } else {
                                    owner.playingAudioHolder.setControlImage(R.drawable.ic_pause);
                                    // Seeks only if the tapped bar was moved away from where the
                                    // player last was.
                                    if (owner.audioPlayer.seekPosition !=  lastSeekPosition) {
                                        owner.audioPlayer.seekTo(lastSeekPosition);
                                    }
                                    owner.audioPlayer.play(contentPath);
                                }
                            }
                            else {
                                // stop
                                owner.audioPlayer.playerState = AudioController.PlayerState.STATE_COMPLETED;
                                owner.audioPlayer.seekPosition = 0;
                                owner.playingAudioHolder.setControlImage(R.drawable.ic_play);
                                owner.playingAudioHolder.setProgress(0);

                                // init new player
                                owner.playingAudioHolder = new AudioViewHolder(this, owner.eventHandler, vh.rootView, viewPosition, item.messageId);

                                owner.playingAudioHolder.setProgressAndMax(vh.seekBar.getProgress(), item.attachment.audioDuration);
                                owner.playingAudioHolder.setControlImage(R.drawable.ic_pause);
                                owner.playingAudioHolder.seekBar.setEnabled(true);
                                owner.playingAudioHolder.playing = true;

                                owner.audioPlayer.play(contentPath);
                                if (lastSeekPosition > 0) {
                                    owner.audioPlayer.seekTo(lastSeekPosition);
                                }
                            }

                        }

                    }
                    break;
                }
            }

        }
    }
    private int itemCount() { return items.size(); }

    /**
     * The null roomJid marks this row as blank, which is how headers are recognised everywhere
     * else.
     */
    private static ChatMessage2 newSectionItem(long timestamp) {
        final ChatMessage2 item = new ChatMessage2();
        item.timestamp = timestamp;
        item.roomJid = null;
        return item;
    }

    public static boolean isBlank(ChatMessage2 instance) { return ValueChecks.isEmptyText(instance.roomJid); }

    public static boolean isNonMessage(ChatMessage2 instance) { return instance.itemType != GroupMessageStore.MessageType.MESSAGE; }

    private void removeDuplicates() {
        HashSet<ChatMessage2> hashSet = new HashSet<>(items);
        items.clear();
        items.addAll(hashSet);
    }

    @Override
    public Object getItem(int position) { return getItemAt(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getItemViewType(int position) {
        ChatMessage2 item = this.getItemAt(position);
        // A position with no item is treated as a header row.
        return (item != null) ? viewTypeOf(item) : ViewType.SECTION.ordinal();
    }

    /**
     * A null item or a null view type both fall back to SECTION.
     */
    private static int viewTypeOf(ChatMessage2 item) {
        final ViewType viewType = (item != null) ? item.getViewType() : null;
        return (viewType != null) ? viewType.ordinal() : ViewType.SECTION.ordinal();
    }

    @Override
    public int getViewTypeCount() { return 29; }

    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public int getCount() { return items.size(); }

    /**
     * Example: with 3 rows, positions 0 to 2 return a row, while 3 and -1 return null.
     */
    public final ChatMessage2 getItemAt(int position) {
        return (items.size() > position && position >= 0)
            ? items.get(position)
            : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null item maps to SECTION below, so the audio cases can read item.messageId without a
        // null check.
        final ChatMessage2 item = this.getItemAt(position);
        int viewType = (item == null || item.getViewType() == null)
            ? ViewType.SECTION.ordinal()
            : item.getViewType().ordinal();

        final ViewType type = ViewType.fromIndex(viewType);
        View result = convertView;
        // A new holder is built when there is no view to reuse, it has no tag, or its tag holder
        // type does not match this row's type; otherwise the tagged holder is rebound.
        if (convertView == null || convertView.getTag() == null || !isHolderOfType(convertView.getTag(), type)) {
            // Each new holder's view is tagged with the holder so a later call can reuse it
            // through the else branch.
            switch (type) {
                case STATUS: {
                    final StatusViewHolder holder = new StatusViewHolder(this.activity);
                    result = holder.bind(item);
                    result.setTag(holder);
                    break;
                }
                case SECTION: {
                    final MessageSectionViewHolder holder = new MessageSectionViewHolder(this.activity);
                    result = holder.bind(item);
                    result.setTag(holder);
                    break;
                }
                case TEXT_INCOMING:
                case TEXT_OUTGOING: {
                    final TextMessageViewHolder holder = new TextMessageViewHolder(this.activity, type, this.chatInfo);
                    result = holder.bind(this.activity, item);
                    result.setTag(holder);
                    break;
                }
                case MANUAL_DOWNLOAD_INCOMING:
                case MANUAL_DOWNLOAD_OUTGOING: {
                    final ManualDownloadViewHolder holder = new ManualDownloadViewHolder(this.activity, type);
                    result = holder.bindMessage(item, type);
                    result.setTag(holder);
                    break;
                }
                case GEOLOCATION_INCOMING:
                case GEOLOCATION_OUTGOING: {
                    final LocationViewHolder holder = new LocationViewHolder(this.activity, type);
                    result = holder.bindMessage(item);
                    result.setTag(holder);
                    break;
                }
                case CONTACT_INCOMING:
                case CONTACT_OUTGOING: {
                    final ContactViewHolder holder = new ContactViewHolder(this.activity, type);
                    result = holder.bindMessage(item);
                    result.setTag(holder);
                    break;
                }
                case ATTACHMENT_UNKNOWN_IN:
                case ATTACHMENT_UNKNOWN_OUT:
                case ERROR_INCOMING:
                case ERROR_OUTGOING:
                case FILE_NO_READ_PERMISSION_INCOMING:
                case FILE_NO_READ_PERMISSION_OUTGOING:
                case FILE_NOT_FOUND_INCOMING:
                case FILE_NOT_FOUND_OUTGOING: {
                    final AttachmentErrorViewHolder holder = new AttachmentErrorViewHolder(this.activity, type);
                    View errorView = holder.bindMessage(item, type);
                    errorView.setTag(holder);
                    result = errorView;
                    break;
                }
                case PROGRESS_INCOMING:
                case PROGRESS_OUTGOING: {
                    final ProgressViewHolder holder = new ProgressViewHolder(this.activity, type);
                    result = holder.bindMessage(item);
                    result.setTag(holder);
                    break;
                }
                case VIDEO_INCOMING:
                case VIDEO_OUTGOING: {
                    final VideoMessageViewHolder holder = new VideoMessageViewHolder(this.activity, type);
                    result = holder.bind(item);
                    result.setTag(holder);
                    break;
                }
                case IMAGE_INCOMING:
                case IMAGE_OUTGOING: {
                    final ImageViewHolder holder = new ImageViewHolder(this.activity, type);
                    result = holder.bindMessage(item);
                    result.setTag(holder);

                    break;
                }
                case GEOPLACE_INCOMING:
                case GEOPLACE_OUTGOING: {
                    final PlaceViewHolder holder = new PlaceViewHolder(this.activity, type);
                    result = holder.bindMessage(item);
                    result.setTag(holder);
                    break;
                }
                case AUDIO_OUTGOING:
                case AUDIO_INCOMING: {
                    // The holder is given this row's position and message id so its play and seek
                    // events can be matched to the row.
                    final AudioViewHolder holder = new AudioViewHolder(this.messageHandler, this.eventHandler, this.activity, type, position, item.messageId);
                    // If this row carries the playing message, this holder replaces
                    // playingAudioHolder so timer ticks update the visible view. Otherwise, if
                    // both views share a context, the old holder's controls are put in the stopped
                    // state, but playingAudioHolder is not cleared.
                    if (this.playingAudioHolder != null) {
                        if (ValueChecks.textEquals(this.playingAudioHolder.messageId, item.messageId)) {
                            // player for this audioview is running, link holder so we can change UI
                            this.playingAudioHolder = holder;
                            this.playingAudioHolder.setProgressAndMax(this.audioPosition, item.attachment.audioDuration);
                            if (this.audioPlayer != null && this.audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING) {
                                this.playingAudioHolder.setControlImage(R.drawable.ic_pause);
                            } else {
                                this.playingAudioHolder.setControlImage(R.drawable.ic_play);
                            }
                            this.playingAudioHolder.seekBar.setEnabled(true);
                            this.playingAudioHolder.playing = true;
                        } else if (holder.rootView.getContext().equals(this.playingAudioHolder.rootView.getContext())) {
                            // there was another audio holder playing, reset it
                            this.playingAudioHolder.setProgressAndMax(0, item.attachment.audioDuration);
                            this.playingAudioHolder.seekBar.setEnabled(false);
                            this.playingAudioHolder.setControlImage(R.drawable.ic_play);
                            this.playingAudioHolder.playing = false;
                        }
                    }
                    // Only the linked playing holder keeps an enabled seek bar.
                    if (holder != this.playingAudioHolder)
                        holder.seekBar.setEnabled(false);
                    // Set again on every bind because the holder may keep values from a row it
                    // showed before.
                    holder.position = position;
                    holder.messageId = item.messageId;
                    result = holder.bindMessage(item);
                    result.setTag(holder);
                    break;
                }
                // A type with no case here leaves result as convertView.
                default: break;
            }
        }

        else {
            // Reuse path: the tagged holder matched this row's type, so it is rebound without
            // building a new view.
            switch (type) {
                case STATUS: {
                    final StatusViewHolder holder = (StatusViewHolder) convertView.getTag();
                    result = holder.bind(item);
                    break;
                }
                case SECTION: {
                    final MessageSectionViewHolder holder = (MessageSectionViewHolder) convertView.getTag();
                    result = holder.bind(item);
                    break;
                }
                case TEXT_INCOMING:
                case TEXT_OUTGOING: {
                    final TextMessageViewHolder holder = (TextMessageViewHolder) convertView.getTag();
                    result = holder.bind(this.activity, item);
                    break;
                }
                case MANUAL_DOWNLOAD_INCOMING:
                case MANUAL_DOWNLOAD_OUTGOING: {
                    final ManualDownloadViewHolder holder = (ManualDownloadViewHolder) convertView.getTag();
                    result = holder.bindMessage(item, type);
                    break;
                }
                case GEOLOCATION_INCOMING:
                case GEOLOCATION_OUTGOING: {
                    final LocationViewHolder holder = (LocationViewHolder) convertView.getTag();
                    result = holder.bindMessage(item);
                    break;
                }
                case CONTACT_INCOMING:
                case CONTACT_OUTGOING: {
                    final ContactViewHolder holder = (ContactViewHolder) convertView.getTag();
                    result = holder.bindMessage(item);
                    break;
                }
                case ATTACHMENT_UNKNOWN_IN:
                case ATTACHMENT_UNKNOWN_OUT:
                case ERROR_INCOMING:
                case ERROR_OUTGOING:
                case FILE_NO_READ_PERMISSION_INCOMING:
                case FILE_NO_READ_PERMISSION_OUTGOING:
                case FILE_NOT_FOUND_INCOMING:
                case FILE_NOT_FOUND_OUTGOING: {
                    final AttachmentErrorViewHolder holder = (AttachmentErrorViewHolder) convertView.getTag();
                    result = holder.bindMessage(item, type);
                    break;
                }
                case PROGRESS_INCOMING:
                case PROGRESS_OUTGOING: {
                    final ProgressViewHolder holder = (ProgressViewHolder) convertView.getTag();
                    result = holder.bindMessage(item);
                    break;
                }
                case VIDEO_INCOMING:
                case VIDEO_OUTGOING: {
                    final VideoMessageViewHolder holder = (VideoMessageViewHolder) convertView.getTag();
                    result = holder.bind(item);
                    break;
                }
                case IMAGE_INCOMING:
                case IMAGE_OUTGOING: {

                    final ImageViewHolder holder = (ImageViewHolder) convertView.getTag();
                    result = holder.bindMessage(item);
                    break;
                }
                case GEOPLACE_INCOMING:
                case GEOPLACE_OUTGOING: {

                    final PlaceViewHolder holder = (PlaceViewHolder) convertView.getTag();
                    result = holder.bindMessage(item);
                    break;
                }
                case AUDIO_OUTGOING:
                case AUDIO_INCOMING: {
                    // Same linking as the creation path. A recycled holder may be the one that was
                    // playing for another message, which the message id check tells apart.
                    final AudioViewHolder holder = (AudioViewHolder) convertView.getTag();
                    if (this.playingAudioHolder != null) {
                        if (ValueChecks.textEquals(this.playingAudioHolder.messageId, item.messageId)) {
                            // player for this audioview is running, link holder so we can change UI
                            this.playingAudioHolder = holder;
                            this.playingAudioHolder.setProgressAndMax(this.audioPosition, item.attachment.audioDuration);
                            if (this.audioPlayer != null && this.audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING) {
                                this.playingAudioHolder.setControlImage(R.drawable.ic_pause);
                            } else {
                                this.playingAudioHolder.setControlImage(R.drawable.ic_play);
                            }
                            this.playingAudioHolder.playing = true;
                            this.playingAudioHolder.seekBar.setEnabled(true);
                        } else if (holder.rootView.getContext().equals(this.playingAudioHolder.rootView.getContext())) {
                            // there was another audio holder playing, reset it
                            this.playingAudioHolder.setProgressAndMax(0, item.attachment.audioDuration);
                            this.playingAudioHolder.setControlImage(R.drawable.ic_play);
                            this.playingAudioHolder.playing = false;
                            this.playingAudioHolder.seekBar.setEnabled(false);
                        }
                    }
                    if (holder != this.playingAudioHolder)
                        holder.seekBar.setEnabled(false);
                    // A recycled holder still carries the previous row's position and id until
                    // these lines run.
                    holder.position = position;
                    holder.messageId = item.messageId;
                    result = holder.bindMessage(item);
                    break;
                }
            }
        }

        // Applied on both paths, so a reused view never keeps the selected state from the row it
        // showed before.
        if (result != null) {
            result.setSelected((position == this.selectedPosition));
        }
        return result;
    }

    private void setSelectedPosition(int position) { this.selectedPosition = position; }

    /**
     * Rows that are missing, headers, non-message rows and rows without an attachment do nothing.
     */
    private void handleItemClick(int position) {
        final ChatMessage2 item = this.getItemAt(position);
        if (item == null ||
            ValueChecks.isEmptyText(item.roomJid) ||
            isNonMessage(item) ||
            item.attachment == null) {
            return;
        }
        // attachment retrieval error
        if (item.attachment.uploadState == ChatAttachment.TransferState.ERROR_DOWNLOAD ||
            item.attachment.uploadState == ChatAttachment.TransferState.MANUAL_DOWNLOAD) {
            eventHandler.sendMessage(eventHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT.ordinal(), item));
            return;
        } else if (item.attachment.uploadState == ChatAttachment.TransferState.ERROR_UPLOAD) {
            eventHandler.sendMessage(eventHandler.obtainMessage(UiEvent.REUPLOAD_ATTACHMENT.ordinal(), item));
            return;
        } else if (item.attachment.uploadState == ChatAttachment.TransferState.FILE_NOT_EXISTS) {
            return;
        }

        // Checked before any file tests because a location is opened from its coordinates, not
        // from a file.
        if (item.attachment.hasLocation()) {
            openLocation(item.attachment.latitude, item.attachment.longitude);
            return;
        }

        // The attachment state looked fine but the file is gone, so a reload is requested.
        if (!FileUtils.exists(item.attachment.path)) {
            // file missing, retry retrieval
            eventHandler.sendMessage(eventHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT.ordinal(), item));
            return;
        }

        // The permission request returns at once; the tap does not continue after the user
        // answers.
        if (!FileUtils.isReadable(item.attachment.path)) {
            // file not readable: trigger storage permission request and cancel
            ActivityHelper.checkAndRequestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE", RequestCode.ASK_STORAGE_PERMISSION);
            return;
        }

        // Images open in the in-app gallery with the attachment passed as an extra; other
        // attachment types fall through to the video check or do nothing.
        if (item.attachment.isImage()) {
            // open image gallery activity
            Intent intent = new Intent(activity, ImageGalleryActivity.class);
            intent.putExtra("extra_image_attachment", item.attachment);
            activity.startActivity(intent);
        }
        else if (item.attachment.isVideo() && ValueChecks.hasText(item.attachment.path)) {
            // FileUtils turns the path into a Uri that the read grant below applies to.
            Uri fileUri = FileUtils.getUri(activity, item.attachment.path);
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(fileUri, "video/*");
            // make sure intent can connect to attachment file
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // only start if some app can handle the video
            if (ActivityHelper.isIntentResolvable(this.activity, openIntent)) {
                this.activity.startActivity(openIntent);
            }
            else {
                Toast.makeText(this.activity, R.string.error_opening_video_player, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Used by getView to decide whether a recycled view's tag holder can serve the row's type.
     */
    private static boolean isHolderOfType(Object vh, ViewType viewType) {
        if (vh == null || viewType == null)
            return false;
        switch (viewType) {
            case SECTION: return vh instanceof MessageSectionViewHolder;
            case TEXT_OUTGOING:
            case TEXT_INCOMING: return vh instanceof TextMessageViewHolder;

            case ATTACHMENT_UNKNOWN_IN:
            case ATTACHMENT_UNKNOWN_OUT:
            case ERROR_INCOMING:
            case ERROR_OUTGOING:
            case FILE_NO_READ_PERMISSION_INCOMING:
            case FILE_NO_READ_PERMISSION_OUTGOING:
            case FILE_NOT_FOUND_INCOMING:
            case FILE_NOT_FOUND_OUTGOING: return vh instanceof AttachmentErrorViewHolder;
            case PROGRESS_INCOMING:
            case PROGRESS_OUTGOING: return vh instanceof ProgressViewHolder;
            case VIDEO_INCOMING:
            case VIDEO_OUTGOING: return vh instanceof VideoMessageViewHolder;
            case IMAGE_INCOMING:
            case IMAGE_OUTGOING: return vh instanceof ImageViewHolder;
            case GEOLOCATION_INCOMING:
            case GEOLOCATION_OUTGOING: return vh instanceof LocationViewHolder;
            case CONTACT_INCOMING:
            case CONTACT_OUTGOING: return vh instanceof ContactViewHolder;
            case MANUAL_DOWNLOAD_INCOMING:
            case MANUAL_DOWNLOAD_OUTGOING: return vh instanceof ManualDownloadViewHolder;
            case GEOPLACE_INCOMING:
            case GEOPLACE_OUTGOING: return vh instanceof PlaceViewHolder;
            case AUDIO_OUTGOING:
            case AUDIO_INCOMING: return vh instanceof AudioViewHolder;
            // EXCEPTION accepts any holder, so getView never builds a new view for it.
            case EXCEPTION: return true;
            case STATUS: return vh instanceof StatusViewHolder;
        }
        // Reached only for a type not listed above.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        final ChatMessage2 item = this.getItemAt(position);
        return item != null && !isBlank(item) && !isNonMessage(item);
    }

    private void openLocation(double lat, double lon) {
        // Example: lat 1.5 and lon 2.5 give geo:0,0?q=1.5,2.5&z=23; the q query places the marker,
        // and z is the geo URI zoom parameter.
        String geocodeString = "geo:0,0?q=" + lat + "," + lon + "&z=23";
        // Opens whatever app handles geo URIs.
        this.activity.startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse(geocodeString))));
    }

    private void releasePlayer() {
        // Afterwards audioPlayer is null; AUDIO_TIMER_FINISH and getView check for null before
        // using it.
        this.audioPlayer.stop();
        this.audioPlayer = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
