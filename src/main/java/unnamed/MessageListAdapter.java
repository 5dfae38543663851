/*
 * Feeds a ListView with chat messages, inserting a day header row before the first message of each
 * day and running one shared audio player across the rows. rebuildWithSections removes duplicates,
 * sorts by timestamp and inserts header items, which are recognised by an empty peerJid. getView
 * picks a view holder from the item's ViewType and reuses a recycled view only when its tagged
 * holder class fits that type. currentAudioHolder tracks the row of the playing message by
 * messageId and position, and removals and prepends shift that position to follow the row.
 * MessageHandler handles the messages posted to the handler given to AudioController and to each
 * AudioViewHolder, and drives play, pause, seek and switching between tracks.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bribevik.sip.gui.activities.ImageGalleryActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.vtr.softphone.R;

import unnamed.ChatMessage3.ViewType;

/**
 * ListVIew adapter for chat messages.
 * Handles messages of different types.
 *
 */
public class MessageListAdapter extends BaseAdapter {
    /**
     * Sentinel meaning no row. selectedPosition and a detached currentAudioHolder.position use it,
     * and getItemAt returns null for it.
     */
    private final int emptyPosition = -1;

    // audio player
    public AudioController audioPlayer;

    // current activity
    public final Activity context;

    // holder for playing audio
    public AudioViewHolder currentAudioHolder;

    /**
     * Last duration reported by an AUDIO_TIMER_TICK message in arg2.
     */
    private int audioDuration = 1;
    /**
     * Last playback position reported by AUDIO_TIMER_TICK in arg1. getView restores the playing
     * row's progress from it when that row is bound again.
     */
    private int audioPosition = 0;

    /**
     * Timestamp bounds of the list, set by rebuildWithSections from the sorted list just before
     * header rows are inserted.
     */
    private long maxId;
    public long minId;

    /**
     * Holds the adapter only weakly. It is handed to AudioController and to every AudioViewHolder,
     * so their events come back to MessageHandler.
     */
    private final Handler messageHandler = new MessageHandler(this);

    // UI handler
    public final Handler uiHandler;
    /**
     * Holds both real messages and header items. ListView positions index straight into it, so any
     * change of order must also move currentAudioHolder.position.
     */
    public final ArrayList<ChatMessage> items;

    /**
     * Passed to every TextMessageViewHolder created in getView.
     */
    private SmileyParser textHelper;

    /**
     * getView marks the row at this position as selected. The default of -1 selects nothing.
     */
    public int selectedPosition = emptyPosition;

    public MessageListAdapter(Activity context, SmileyParser textHelper, Handler uiHandler) {
        this.items = new ArrayList<>();
        this.context = context;
        this.textHelper = textHelper;
        this.uiHandler = uiHandler;
        // The controller reports to this adapter's own handler, so its timer and finish events
        // reach MessageHandler.
        audioPlayer = new AudioController(messageHandler, false);
    }

    private void clearItems() {
        items.clear();
    }

    /**
     * Keeps the audio row in step with the removal. If the playing row is removed, its control
     * goes back to play, its progress is reset, it is detached with -1, and playback stops as
     * completed and rewinds. Otherwise the holder's position moves down by one. For example, with
     * audio playing at row 5, removing row 2 leaves the holder at 4.
     */
    private ChatMessage removeItemAt(int position) {
        if (currentAudioHolder != null)
        {
            if (currentAudioHolder.position == position)
            {
                currentAudioHolder.setControlImage(R.drawable.ic_play);
                currentAudioHolder.setProgressAndMax(0, 1);
                currentAudioHolder.position = emptyPosition;
                audioPlayer.stopPlayback(AudioController.PlayerState.STATE_COMPLETED);
                audioPlayer.seekPosition = 0;
            }
            else {
                --currentAudioHolder.position;
            }
        }

        // ArrayList.remove returns the removed message and throws for an index outside the list.
        return items.remove(position);
    }

    /**
     * Same handling as removeItemAt, but the playing row is found by comparing its message with
     * item through equals. The return value tells whether the list held item.
     */
    private boolean removeItem(ChatMessage item) {
        if (currentAudioHolder != null)
        {
            // getItemAt returns null for a detached holder at -1, so that case goes to the
            // decrement branch.
            ChatMessage current = getItemAt(currentAudioHolder.position);
            if (current != null && current.equals(item))
            {
                currentAudioHolder.setControlImage(R.drawable.ic_play);
                currentAudioHolder.setProgressAndMax(0, 1);
                currentAudioHolder.position = emptyPosition;
                audioPlayer.stopPlayback(AudioController.PlayerState.STATE_COMPLETED);
                audioPlayer.seekPosition = 0;
            }
            else {
                --currentAudioHolder.position;
            }
        }

        return items.remove(item);
    }

    /**
     * Adds the messages at the front, then rebuilds. The audio position is shifted by the growth
     * measured after the rebuild, so added headers and dropped duplicates are counted. For
     * example, 10 rows (2 headers, 8 messages) plus 3 messages from an earlier day become 14 rows,
     * and the position moves by 4.
     */
    private boolean prependItems(ArrayList<ChatMessage> newItems) {
        int oldSize = items.size();
        // addAll returns false only when newItems is empty.
        boolean result = items.addAll(0, newItems);
        rebuildWithSections();
        if (currentAudioHolder != null)
            currentAudioHolder.position += (items.size() - oldSize);

        return result;
    }

    /**
     * Single-item form of prependItems. The audio position moves by the size change after the
     * rebuild, which may be more than one if a new header appears.
     */
    private void prependItem(ChatMessage item) {
        int oldSize = items.size();
        items.add(0, item);
        rebuildWithSections();
        if (currentAudioHolder != null)
            currentAudioHolder.position += (items.size() - oldSize);
    }

    private int getItemCount() {
        return items.size();
    }

    /**
     * Does nothing when ValueChecks.hasListItems rejects the list, so minId and maxId keep their
     * old values.
     */
    public final void rebuildWithSections()
    {
        if (ValueChecks.hasListItems(items))
        {
            // Duplicates must go first, because the HashSet pass loses the order that the sort
            // then restores.
            removeDuplicateItems();

            // Oldest message first. The header pass below relies on this order to group messages
            // by day.
            Collections.sort(items, MessageListAdapter::compareById);

            String curDate = "";
            String dateStamp;
            final ArrayList<ChatMessage> newItemList = new ArrayList<>();
            for (ChatMessage item: items)
            {
                // Null entries and header items from an earlier rebuild are skipped here, so old
                // headers are dropped and new ones generated. This keeps repeated rebuilds from
                // stacking headers.
                if (item != null && !ValueChecks.isEmptyText(item.peerJid))
                {
                    dateStamp = UiUtils.formatDayMonth(item.timestamp);
                    // A header goes in whenever the formatted day differs from the last one seen.
                    // For example, messages at 23:50 on one day and 00:10 the next give header,
                    // message, header, message.
                    if (!ValueChecks.textEquals(curDate, dateStamp))
                    {
                        newItemList.add(createSectionItem(item.timestamp));
                        curDate = dateStamp;
                    }

                    newItemList.add(item);
                }
            }

            // Read from the sorted list before it is replaced. Index 0 holds the oldest timestamp
            // and the last index the newest.
            maxId = items.get(items.size() - 1).timestamp;
            minId = items.get(0).timestamp;
            // The list is refilled in place rather than reassigned, because items is final and
            // public.
            items.clear();
            items.addAll(newItemList);
        }
    }

    /**
     * Despite its name, it orders by timestamp. Long.compare avoids the overflow that subtracting
     * two longs could cause.
     */
    private static int compareById(ChatMessage left, ChatMessage right)
    {
        return Long.compare(left.timestamp, right.timestamp);
    }

    /**
     * A header is a bare message with a null peerJid. It carries the timestamp of its day's first
     * message for MessageSectionViewHolder to show.
     */
    private static ChatMessage createSectionItem(long timestamp)
    {
        final ChatMessage result = new ChatMessage();
        result.timestamp = timestamp;
        result.peerJid = null;
        return result;
    }

    /**
     * Uses the same empty-peerJid test as rebuildWithSections and isEnabled.
     */
    public static boolean isSectionHeader(ChatMessage item)
    {
        return ValueChecks.isEmptyText(item.peerJid);
    }

    private void removeDuplicateItems() {
        // To remove duplicates from list
        final Set<ChatMessage> set = new HashSet<>(items);
        items.clear();
        items.addAll(set);
    }

    private long getMinId() {
        return minId;
    }

    private long getMaxId() {
        return maxId;
    }

    /**
     * Returns the item's ViewType ordinal. A position outside the list or a null type falls back
     * to SECTION, so the value always comes from ViewType.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage item = getItemAt(position);
        if (item != null) {
            ViewType viewType = item.getViewType();
            if (viewType != null) {
                return viewType.ordinal();
            }
        }

        return ViewType.SECTION.ordinal();
    }

    /**
     * Same rule as getItemViewType, but it takes an item. getView uses it to pick its branch.
     */
    private static int getViewTypeOrdinal(ChatMessage item) {
        if (item != null) {
            ViewType viewType = item.getViewType();
            if (viewType != null) {
                return viewType.ordinal();
            }
        }

        return ViewType.SECTION.ordinal();
    }

    /**
     * ListView requires every value from getItemViewType to be at least 0 and below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 29;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and not stable, since prepending or removing shifts every later
        // row.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Bounds-checked access. It returns null for -1 and for positions at or past the end, never
     * throwing.
     */
    public final ChatMessage getItemAt(int position)
    {
        return items.size() > position && position >= 0
                ? items.get(position)
                : null;
    }

    @Override
    public View getView(int groupPosition, View convertView, ViewGroup parent) {
        ChatMessage item = getItemAt(groupPosition);
        // A null item falls back to SECTION, so the switches below always get a type.
        ViewType viewType = ViewType.fromIndex(getViewTypeOrdinal(item));

        View resultView = convertView;
        if (resultView != null && matchesViewType(resultView.getTag(), viewType))
        {
            switch (viewType)
            {
                case TEXT_OUTGOING:
                case TEXT_INCOMING:
                    resultView = ((TextMessageViewHolder)resultView.getTag()).bind(context, item);
                    break;
                case FILE_NO_READ_PERMISSION_OUTGOING:
                case FILE_NO_READ_PERMISSION_INCOMING:
                case FILE_NOT_FOUND_OUTGOING:
                case FILE_NOT_FOUND_INCOMING:
                case ATTACHMENT_UNKNOWN_OUT:
                case ATTACHMENT_UNKNOWN_IN:
                case ERROR_OUTGOING:
                case ERROR_INCOMING:
                    resultView = ((AttachmentErrorViewHolder)resultView.getTag()).bindMessage(item, viewType);
                    break;
                case PROGRESS_INCOMING:
                case PROGRESS_OUTGOING:
                    resultView = ((ProgressViewHolder)resultView.getTag()).bindMessage(item);
                    break;
                case IMAGE_OUTGOING:
                case IMAGE_INCOMING:
                    resultView = ((ImageViewHolder)resultView.getTag()).bindMessage(item);
                    break;
                case CONTACT_INCOMING:
                case CONTACT_OUTGOING:
                    resultView = ((ContactViewHolder)resultView.getTag()).bindMessage(item);
                    break;
                case AUDIO_OUTGOING:
                case AUDIO_INCOMING:
                    AudioViewHolder holder = ((AudioViewHolder)resultView.getTag());
                    // When audio is active, the row of the playing message takes over as the holder
                    // showing playback progress, and the state is copied from audioPosition and
                    // the player. Otherwise the old holder in the same activity is reset to
                    // stopped.
                    if (currentAudioHolder != null)
                    {
                        // Matching is by messageId rather than position, because positions shift
                        // when rows are prepended or removed.
                        if (ValueChecks.textEquals(currentAudioHolder.messageId, item.messageId))
                        {
                            // The rebound holder becomes current, so timer ticks update the row
                            // that is now on screen.
                            currentAudioHolder = holder;
                            currentAudioHolder.setProgressAndMax(audioPosition, item.attachment.audioDuration);
                            if (audioPlayer != null && audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING)
                                currentAudioHolder.setControlImage(R.drawable.ic_pause);
                            else
                                currentAudioHolder.setControlImage(R.drawable.ic_play);

                            currentAudioHolder.playing = true;
                            currentAudioHolder.seekBar.setEnabled(true);
                        }
                        else if (holder.rootView.equals(currentAudioHolder.rootView))
                        {
                            // The recycled view showed the playing message before and now shows
                            // another one, so its display is reset to stopped.
                            currentAudioHolder.setProgressAndMax(0, item.attachment.audioDuration);
                            currentAudioHolder.setControlImage(R.drawable.ic_play);
                            currentAudioHolder.playing = false;
                            currentAudioHolder.seekBar.setEnabled(false);
                        }
                    }

                    // Only the current holder's seek bar stays enabled, so seeks can come only
                    // from the playing row.
                    if (holder != currentAudioHolder)
                        holder.seekBar.setEnabled(false);
                    // Refreshed on every bind because a recycled row may now show a different
                    // message. The handler uses these values to match rows with the playing
                    // message.
                    holder.position = groupPosition;
                    holder.messageId = item.messageId;
                    resultView = holder.bindMessage(item);
                    break;
                case GEOLOCATION_OUTGOING:
                case GEOLOCATION_INCOMING:
                    resultView = ((LocationViewHolder)resultView.getTag()).bindMessage(item);
                    break;
                case GEOPLACE_OUTGOING:
                case GEOPLACE_INCOMING:
                    resultView = ((PlaceViewHolder)resultView.getTag()).bindMessage(item);
                    break;
                case VIDEO_OUTGOING:
                case VIDEO_INCOMING:
                    resultView = ((VideoMessageViewHolder)resultView.getTag()).bind(item);
                    break;
                case SECTION:
                    resultView = ((MessageSectionViewHolder)resultView.getTag()).bind(item);
                    break;
                case MANUAL_DOWNLOAD_OUTGOING:
                case MANUAL_DOWNLOAD_INCOMING:
                    resultView = ((ManualDownloadViewHolder)resultView.getTag()).bindMessage(item, viewType);
                    break;
                // STATUS and EXCEPTION rows fall through with the recycled view, which may belong
                // to another type. In the create branch below they get an empty view.
                case STATUS:
                case EXCEPTION:
                default:
                    break;
            }
        }
        else
        {
            switch (viewType) {
                case TEXT_OUTGOING:
                case TEXT_INCOMING:
                    TextMessageViewHolder textHolder = new TextMessageViewHolder(context, viewType, textHelper);
                    resultView = textHolder.bind(context, item);
                    // The tag is what matchesViewType checks when this view comes back as
                    // convertView.
                    resultView.setTag(textHolder);
                    break;
                case ERROR_OUTGOING:
                case ERROR_INCOMING:
                case FILE_NO_READ_PERMISSION_OUTGOING:
                case FILE_NO_READ_PERMISSION_INCOMING:
                case FILE_NOT_FOUND_OUTGOING:
                case FILE_NOT_FOUND_INCOMING:
                case ATTACHMENT_UNKNOWN_OUT:
                case ATTACHMENT_UNKNOWN_IN:
                    AttachmentErrorViewHolder errorHolder = new AttachmentErrorViewHolder(context, viewType);
                    resultView = errorHolder.bindMessage(item, viewType);
                    resultView.setTag(errorHolder);
                    break;
                case PROGRESS_INCOMING:
                case PROGRESS_OUTGOING:
                    ProgressViewHolder progressHolder = new ProgressViewHolder(context, viewType);
                    resultView = progressHolder.bindMessage(item);
                    resultView.setTag(progressHolder);
                    break;
                case IMAGE_OUTGOING:
                case IMAGE_INCOMING:
                    ImageViewHolder imageHolder = new ImageViewHolder(context, viewType);
                    resultView = imageHolder.bindMessage(item);
                    resultView.setTag(imageHolder);
                    break;
                case CONTACT_INCOMING:
                case CONTACT_OUTGOING:
                    ContactViewHolder contactHolder = new ContactViewHolder(context, viewType);
                    resultView = contactHolder.bindMessage(item);
                    resultView.setTag(contactHolder);
                    break;
                case AUDIO_OUTGOING:
                case AUDIO_INCOMING:
                    // Matching by message id follows the same rule as the recycled branch above, so
                    // fresh and reused audio rows end up in the same state.
                    AudioViewHolder holder = new AudioViewHolder(messageHandler, uiHandler, context, viewType, groupPosition, item.messageId);
                    // The fresh holder gets messageHandler, so its play and seek events reach
                    // MessageHandler like those of reused rows.
                    if (currentAudioHolder != null)
                    {
                        if (ValueChecks.textEquals(currentAudioHolder.messageId, item.messageId))
                        {
                            currentAudioHolder = holder;
                            currentAudioHolder.setProgressAndMax(audioPosition, item.attachment.audioDuration);
                            if (audioPlayer != null && audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING)
                                currentAudioHolder.setControlImage(R.drawable.ic_pause);
                            else
                                currentAudioHolder.setControlImage(R.drawable.ic_play);

                            currentAudioHolder.seekBar.setEnabled(true);
                            currentAudioHolder.playing = true;
                        }
                        else if (holder.rootView.equals(currentAudioHolder.rootView))
                        {
                            currentAudioHolder.setProgressAndMax(0, item.attachment.audioDuration);
                            currentAudioHolder.seekBar.setEnabled(false);
                            currentAudioHolder.setControlImage(R.drawable.ic_play);
                            currentAudioHolder.playing = false;
                        }
                    }

                    if (holder != currentAudioHolder)
                        holder.seekBar.setEnabled(false);
                    holder.position = groupPosition;
                    holder.messageId = item.messageId;

                    resultView = holder.bindMessage(item);
                    resultView.setTag(holder);
                    break;
                case GEOLOCATION_OUTGOING:
                case GEOLOCATION_INCOMING:
                    LocationViewHolder locationHolder = new LocationViewHolder(context, viewType);
                    resultView = locationHolder.bindMessage(item);
                    resultView.setTag(locationHolder);
                    break;
                case GEOPLACE_OUTGOING:
                case GEOPLACE_INCOMING:
                    PlaceViewHolder placeHolder = new PlaceViewHolder(context, viewType);
                    resultView = placeHolder.bindMessage(item);
                    resultView.setTag(placeHolder);
                    break;
                case VIDEO_OUTGOING:
                case VIDEO_INCOMING:
                    VideoMessageViewHolder videoHolder = new VideoMessageViewHolder(context, viewType);
                    resultView = videoHolder.bind(item);
                    resultView.setTag(videoHolder);
                    break;
                case SECTION:
                    MessageSectionViewHolder sectionHolder = new MessageSectionViewHolder(context);
                    resultView = sectionHolder.bind(item);
                    resultView.setTag(sectionHolder);
                    break;
                case MANUAL_DOWNLOAD_OUTGOING:
                case MANUAL_DOWNLOAD_INCOMING:
                    ManualDownloadViewHolder manualHolder = new ManualDownloadViewHolder(context, viewType);
                    resultView = manualHolder.bindMessage(item, viewType);
                    resultView.setTag(manualHolder);
                    break;
                case STATUS:
                case EXCEPTION:
                default:
                    resultView = new View(context);
                    break;
            }
        }

        // Every row type is given a view by this point.
        if (resultView != null)
        {
            // Applied on every bind because a recycled view may still carry the selected state
            // from another row.
            resultView.setSelected(groupPosition == selectedPosition);
        }

        return resultView;
    }

    @Override
    public boolean isEnabled(int position) {
        ChatMessage item = getItemAt(position);
        return item != null && !ValueChecks.isEmptyText(item.peerJid);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because header rows are disabled.
        return false;
    }

    private void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    /**
     * Checks run in a fixed order: transfer state first, then location, then whether the file
     * exists and is readable, then opening by media type. For example, an attachment in
     * ERROR_UPLOAD posts REUPLOAD_ATTACHMENT with the item as obj and returns before any file
     * check.
     */
    private void onItemClick(int position)
    {
        ChatMessage item = getItemAt(position);
        if (item != null && !ValueChecks.isEmptyText(item.peerJid) && item.attachment != null)
        {
            if (item.attachment.uploadState == ChatAttachment.TransferState.ERROR_DOWNLOAD ||
                    item.attachment.uploadState == ChatAttachment.TransferState.MANUAL_DOWNLOAD)
            {
                // The event ordinal goes in what and the message in obj, for the handler that owns
                // uiHandler.
                uiHandler.sendMessage(uiHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT.ordinal(), item));
                return;
            }
            else if (item.attachment.uploadState == ChatAttachment.TransferState.ERROR_UPLOAD)
            {
                uiHandler.sendMessage(uiHandler.obtainMessage(UiEvent.REUPLOAD_ATTACHMENT.ordinal(), item));
                return;
            }
            else if (item.attachment.uploadState == ChatAttachment.TransferState.FILE_NOT_EXISTS)
            {
                // A click on an attachment marked as missing does nothing.
                return;
            }

            // Checked before any file checks, so a location attachment opens the map whatever its
            // path holds.
            boolean hasLocation = item.attachment.hasLocation();
            if (hasLocation) {
                // The q parameter of the geo URI carries the coordinates, so 1.5 and 2.25 give
                // "geo:0,0?q=1.5,2.25", and the z parameter is appended after it.
                String uriString = "geo:0,0?q=" + item.attachment.latitude.doubleValue() + "," + item.attachment.longitude.doubleValue();
                uriString += "&z=" + 23;

                Uri location = Uri.parse(uriString);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                context.startActivity(mapIntent);
                return;
            }

            // check file existence
            if (!FileUtils.exists(item.attachment.path))
            {
                // A missing file is handled like a failed download: a reload of the attachment is
                // requested.
                uiHandler.sendMessage(uiHandler.obtainMessage(UiEvent.RELOAD_ATTACHMENT.ordinal(), item));
                return;
            }

            if (!FileUtils.isReadable(item.attachment.path)) {
                // This asks for storage permission and returns, so the user has to tap again once
                // it is granted.
                ActivityHelper.checkAndRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCode.ASK_STORAGE_PERMISSION);
                return;
            }

            if (item.attachment.isImage()) {
                Intent intent = new Intent(context, ImageGalleryActivity.class);
                // The gallery receives the whole attachment under the "extra_image_attachment"
                // key.
                intent.putExtra("extra_image_attachment", item.attachment);
                context.startActivity(intent);
            } else if (item.attachment.isVideo() && ValueChecks.hasText(item.attachment.path)) {
                // The read-grant flag lets the external player open the Uri that FileUtils.getUri
                // builds.
                Uri uri = FileUtils.getUri(context, item.attachment.path);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Checked first so that a device with no video player shows a toast instead of
                // failing to start.
                if (ActivityHelper.isIntentResolvable(context, intent)) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.error_opening_video_player, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A recycled view is reused only when its tag holds the holder class for the type. A null tag
     * or null type means a new view is created. The switch expression must cover every ViewType
     * constant. STATUS and EXCEPTION accept any non-null tag.
     */
    private static boolean matchesViewType(Object tag, ViewType viewType)
    {
        return tag != null && viewType != null && switch (viewType) {
            case MANUAL_DOWNLOAD_OUTGOING, MANUAL_DOWNLOAD_INCOMING -> tag instanceof ManualDownloadViewHolder;
            case AUDIO_INCOMING, AUDIO_OUTGOING -> tag instanceof AudioViewHolder;
            case CONTACT_INCOMING, CONTACT_OUTGOING -> tag instanceof ContactViewHolder;
            case IMAGE_INCOMING, IMAGE_OUTGOING -> tag instanceof ImageViewHolder;
            case PROGRESS_INCOMING, PROGRESS_OUTGOING -> tag instanceof ProgressViewHolder;
            case VIDEO_INCOMING, VIDEO_OUTGOING -> tag instanceof VideoMessageViewHolder;
            case EXCEPTION, STATUS -> true;
            case ERROR_INCOMING, ERROR_OUTGOING, ATTACHMENT_UNKNOWN_IN, ATTACHMENT_UNKNOWN_OUT, FILE_NO_READ_PERMISSION_INCOMING, FILE_NO_READ_PERMISSION_OUTGOING, FILE_NOT_FOUND_INCOMING, FILE_NOT_FOUND_OUTGOING -> tag instanceof AttachmentErrorViewHolder;
            case GEOLOCATION_INCOMING, GEOLOCATION_OUTGOING -> tag instanceof LocationViewHolder;
            case GEOPLACE_INCOMING, GEOPLACE_OUTGOING -> tag instanceof PlaceViewHolder;
            case SECTION -> tag instanceof MessageSectionViewHolder;
            case TEXT_INCOMING, TEXT_OUTGOING -> tag instanceof TextMessageViewHolder;
        };
    }

    /**
     * Builds the same geo URI as the location branch of onItemClick and hands it to whichever app
     * handles ACTION_VIEW.
     */
    private void openLocation(double latitude, double longitude) {

        String uriString = "geo:0,0?q=" + latitude + "," + longitude;
        uriString += "&z=" + 23;

        Uri location = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
        context.startActivity(mapIntent);
    }

    /**
     * Stops the player and clears the reference. getView checks audioPlayer for null before
     * reading its state.
     */
    private void releasePlayer() {
        audioPlayer.stop();
        audioPlayer = null;
    }

    /**
     * Static, and holds the adapter through a WeakReference, so queued messages do not keep the
     * adapter and its Activity alive. Messages that arrive after the adapter is collected are
     * ignored.
     */
    static final class MessageHandler extends Handler {
        final WeakReference<MessageListAdapter> adapterRef;

        MessageHandler(MessageListAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            final MessageListAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // msg.what carries a UiEvent ordinal.
                UiEvent event = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(MessageListAdapter.class,"MESSAGE RECEIVED: %s", event);

                switch (event) {
                    case AUDIO_SEEKBAR_CHANGE:
                        int progress = msg.arg1;
                        // arg2 is the seek target. A negative value, or a holder whose message is
                        // not the playing one, leaves playback alone.
                        int seek = msg.arg2;
                        AudioViewHolder holder = (AudioViewHolder) msg.obj;
                        if (seek >= 0 && adapter.currentAudioHolder != null && ValueChecks.textEquals(holder.messageId, adapter.currentAudioHolder.messageId)) {
                            adapter.audioPlayer.seekTo(seek);
                            // The time label changes at once instead of waiting for the next timer
                            // tick.
                            adapter.currentAudioHolder.progressTimeText.setText(UiUtils.formatMinutesSeconds(seek));
                        }
                        break;
                    case AUDIO_TIMER_TICK:
                        // Stored even when nothing is playing on screen, so getView can restore
                        // progress when the playing row is rebound.
                        adapter.audioPosition = msg.arg1;
                        adapter.audioDuration = msg.arg2;
                        if (adapter.currentAudioHolder != null && adapter.currentAudioHolder.playing) {
                            adapter.currentAudioHolder.setProgress(adapter.audioPosition);
                        }
                        break;
                    case AUDIO_TIMER_FINISH:
                        int seekPosition = msg.arg1;
                        // The stopped state is shown only when the bar sits at its maximum,
                        // meaning the track ran to its end.
                        if (adapter.audioPlayer != null && adapter.currentAudioHolder != null && adapter.currentAudioHolder.seekBar.getMax() == adapter.currentAudioHolder.seekBar.getProgress())
                            adapter.currentAudioHolder.showStopped(seekPosition);
                        break;
                    case AUDIO_PLAY_STOP_PUSHED:
                        // arg1 is the tapped row's position and obj its holder. A position outside
                        // the list gives a null item, and the tap is ignored.
                        int messagePosition = msg.arg1;
                        AudioViewHolder holderFromView = (AudioViewHolder)msg.obj;
                        ChatMessage messageItem = messagePosition >= 0 && messagePosition < adapter.getCount()
                                ? adapter.getItemAt(messagePosition)
                                : null;

                        if (holderFromView != null && holderFromView.rootView != null && messageItem != null && messageItem.attachment != null && messageItem.attachment.isAudio())
                        {
                            final String audioUrl = messageItem.attachment.path;
                            // Read from the tapped row's bar, so playback starts where the user
                            // left it.
                            int seekPosition1 = holderFromView.seekBar.getProgress();
                            if (ValueChecks.hasText(audioUrl))
                            {
                                if (adapter.currentAudioHolder == null)
                                {
                                    // The first track played gets a new holder built on the tapped
                                    // row's view. It uses this handler, so its events also come
                                    // back here.
                                    adapter.currentAudioHolder = new AudioViewHolder(this,
                                            adapter.uiHandler,
                                            holderFromView.rootView,
                                            messagePosition,
                                            messageItem.messageId);

                                    adapter.currentAudioHolder.setProgressAndMax(holderFromView.seekBar.getProgress(), messageItem.attachment.audioDuration);
                                    adapter.currentAudioHolder.setControlImage(R.drawable.ic_pause);
                                    adapter.currentAudioHolder.seekBar.setEnabled(true);
                                    adapter.currentAudioHolder.playing = true;

                                    // Playback of the path starts first, then jumps to the bar's
                                    // position if the user had moved it.
                                    adapter.audioPlayer.play(audioUrl);
                                    if (seekPosition1 > 0) {
                                        adapter.audioPlayer.seekTo(seekPosition1);
                                    }
                                }
                                else if (ValueChecks.textEquals(messageItem.messageId, adapter.currentAudioHolder.messageId))
                                {
                                    // The playing message's row toggles between paused and playing,
                                    // seeking first when the bar was moved while paused.
                                    if (adapter.audioPlayer.playerState == AudioController.PlayerState.STATE_PLAYING)
                                    {
                                        adapter.currentAudioHolder.setControlImage(R.drawable.ic_play);
                                        // Pausing stops with STATE_STOPPED rather than
                                        // STATE_COMPLETED, and the seek position is not rewound.
                                        adapter.audioPlayer.stopPlayback(AudioController.PlayerState.STATE_STOPPED);
                                    }
                                    else {
                                        adapter.currentAudioHolder.setControlImage(R.drawable.ic_pause);
                                        // On resume, it seeks only when the bar no longer matches
                                        // the player's stored seek position.
                                        if (adapter.audioPlayer.seekPosition != seekPosition1) {
                                            adapter.audioPlayer.seekTo(seekPosition1);
                                        }
                                        adapter.audioPlayer.play(audioUrl);
                                    }
                                }
                                else
                                {
                                    // A different message stops the current track and resets its
                                    // row before the new holder takes over and starts playback.
                                    adapter.audioPlayer.stopPlayback(AudioController.PlayerState.STATE_COMPLETED);
                                    // Rewinds the stored seek position, and the old row is reset
                                    // before it stops being current.
                                    adapter.audioPlayer.seekPosition = 0;
                                    adapter.currentAudioHolder.setControlImage(R.drawable.ic_play);
                                    adapter.currentAudioHolder.setProgress(0);
                                    // The new holder wraps the tapped row's view, and its start
                                    // follows the same steps as the first-track branch above.
                                    adapter.currentAudioHolder = new AudioViewHolder(this,
                                            adapter.uiHandler,
                                            holderFromView.rootView,
                                            messagePosition,
                                            messageItem.messageId);

                                    adapter.currentAudioHolder.setProgressAndMax(holderFromView.seekBar.getProgress(), messageItem.attachment.audioDuration);
                                    adapter.currentAudioHolder.setControlImage(R.drawable.ic_pause);
                                    adapter.currentAudioHolder.seekBar.setEnabled(true);
                                    adapter.currentAudioHolder.playing = true;

                                    adapter.audioPlayer.play(audioUrl);
                                    if (seekPosition1 > 0) {
                                        adapter.audioPlayer.seekTo(seekPosition1);
                                    }
                                }
                            }
                        }

                        break;
                }
            }
        }
    }
}
