package unnamed;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.vtr.softphone.R;

/**
 * List adapter for the message overview. Each row shows one conversation's last ChatMessage3 with
 * its name, avatar, preview text, date, unread counter and mute icon.
 */
public final class MessageOverviewAdapter extends BaseAdapter {
    private final ArrayList<ChatMessage3> messages;
    private final LayoutInflater inflater;
    private final SharedPreferences preferences;
    private final long todayStartMillis;
    private final int avatarSize;
    private final int iconSize;
    private final Context context;
    /**
     * Maps "outline" + getChatJid() to the stored preference value for that conversation, or "" when
     * none is stored. It is refilled on every setMessages call, so getView never reads
     * preferences.
     */
    private final HashMap<String, String> draftCache = new HashMap<>();
    private final int secondaryTextColor;
    /**
     * Row index drawn as selected in getView; -1 matches no row.
     */
    public int selectedPosition = -1;
    
    private final int accentColor;
    
    private final int draftTextColor;

    private SmileyParser textFormatter;

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public Object getItem(final int position) {
        return getMessage(position);
    }

    /**
     * Only the application context is kept, so the adapter does not hold the Activity after
     * construction. Sizes, colours and the start of today are worked out once here.
     */
    public MessageOverviewAdapter(@NonNull final Activity activity) {
        this.context = activity.getApplicationContext();
        this.messages = new ArrayList<>();
        this.textFormatter = SmileyParser.getInstance(activity);
        this.textFormatter.setSmileySize(activity, 20, activity.getWindowManager());
        // Cached members
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Fixed at construction. If the adapter lives past midnight, yesterday's messages still
        // show as clock times until a new adapter is made.
        this.todayStartMillis = startOfToday();
        this.iconSize = UiUtils.dpToPixels(16, activity.getApplicationContext());
        this.avatarSize = UiUtils.dpToPixels(56, activity.getApplicationContext());
        this.secondaryTextColor = ContextCompat.getColor(activity, R.color.textColorSecondary);
        
        this.accentColor = ContextCompat.getColor(activity, R.color.accentColor);
        
        this.draftTextColor = ContextCompat.getColor(activity, R.color.message_draft_color);
    }

    /**
     * Replaces the whole list and the draft cache. A null or empty list leaves the adapter empty.
     * Null entries are still added to the list but get no cache entry, and getView skips them.
     */
    public void setMessages(final List<ChatMessage3> newMessages) {
        this.messages.clear();
        this.draftCache.clear();
        if (ValueChecks.hasListItems(newMessages)) {
            for (final ChatMessage3 message : newMessages) {
                if (message != null) {
                    // The key uses getChatJid() as the conversation identifier, the same key getView
                    // uses for the lookup.
                    final String draft = preferences.getString("outline" + message.getChatJid(), "");
                    draftCache.put("outline" + message.getChatJid(), draft);
                }
            }
            messages.addAll(newMessages);
        }
    }

    /**
     * Returns null instead of throwing for a negative or too large position, and on an empty list.
     */
    public ChatMessage3 getMessage(final int position) {
        if (ValueChecks.hasListItems(messages) && messages.size() > position && position >= 0) {
            return messages.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ChatMessage3 message = getMessage(position);
        if (message != null) {
            final MessageViewHolder holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.adapter_message, parent, false);

                holder = new MessageViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (MessageViewHolder) view.getTag();
            }

            // A null or empty draft falls through to the normal preview built from the message's
            // view type.
            final String draft = draftCache.get("outline" + message.getChatJid());
            final String correspondentJid = message.getChatJid();
            // For a room, the name and avatar come from the ChatMessageStore entry's
            // key. If that entry is missing or blank, the name is cleared and a null-text avatar
            // is drawn.
            if (message.isGroupMessage()) {
                final TimedEntry conference = ChatMessageStore.getEntry(correspondentJid);
                if (conference != null && ValueChecks.hasText(conference.description)) {
                    final String conferenceSubject = conference.description;
                    holder.nameText.setText(conferenceSubject);
                    loadTextAvatar(conferenceSubject, holder.avatarView);
                } else {
                    holder.nameText.setText("");
                    loadTextAvatar((String) null, holder.avatarView);
                }
            } else {
                holder.nameText.setText(message.getDisplayName());
                final ContactRecord contact = message.getContactRecord();
                if (contact != null) {
                    loadContactAvatar(contact, holder.avatarView);
                } else {
                    // The avatar letter is taken from the name just set, the recipient JID.
                    loadTextAvatar(holder.nameText.getText().toString(), holder.avatarView);
                }
            }
            // A stored draft takes priority over any message preview. It is shown as the coloured
            // draft label, a space, then the draft with smileys.
            if (ValueChecks.hasText(draft)) {
                holder.messageText.setText(
                        TextUtils.concat(
                                SpannableUtils.concatWithSpans(new CharSequence[]{context.getResources().getString(R.string.message_draft)}, new ForegroundColorSpan(draftTextColor)),
                                new SpannableString(" "),
                                textFormatter.addSmileys(context, draft)));
            } else {
                // View types not listed in the switch leave the preview as "".
                CharSequence text = "";
                boolean isStatus = false;
                switch (message.getViewType()) {
                    case GEOLOCATION_INCOMING:
                    case GEOPLACE_INCOMING:
                        if (message.isChatMessage()) {
                            text = context.getText(R.string.message_overview_incoming_geo);
                        } else {
                            text = context.getText(R.string.message_group_overview_incoming_geo);
                        }
                        break;
                    case GEOLOCATION_OUTGOING:
                    case GEOPLACE_OUTGOING:
                        text = context.getText(R.string.message_overview_outgoing_geo);
                        break;
                    case IMAGE_INCOMING:
                        if (message.isChatMessage()) {
                            text = context.getText(R.string.message_overview_incoming_image);
                        } else {
                            text = context.getText(R.string.message_group_overview_incoming_image);
                        }
                        break;
                    case IMAGE_OUTGOING:
                        text = context.getText(R.string.message_overview_outgoing_image);
                        break;
                    case VIDEO_INCOMING:
                        if (message.isChatMessage()) {
                            text = context.getText(R.string.message_overview_incoming_video);
                        } else {
                            text = context.getText(R.string.message_group_overview_incoming_video);
                        }
                        break;
                    case VIDEO_OUTGOING:
                        text = context.getText(R.string.message_overview_outgoing_video);
                        break;
                    case AUDIO_INCOMING:
                        if (message.isChatMessage()) {
                            text = context.getText(R.string.message_overview_incoming_audio);
                        } else {
                            text = context.getText(R.string.message_group_overview_incoming_audio);
                        }
                        break;
                    case AUDIO_OUTGOING:
                        text = context.getText(R.string.message_overview_outgoing_audio);
                        break;
                    case CONTACT_INCOMING:
                        text = context.getText(R.string.message_overview_incoming_contact);
                        break;
                    case CONTACT_OUTGOING:
                        text = context.getText(R.string.message_overview_outgoing_contact);
                        break;
                    case TEXT_INCOMING:
                    case TEXT_OUTGOING:
                        text = textFormatter.addSmileys(context, message.body);
                        break;
                    case PROGRESS_INCOMING:
                    case PROGRESS_OUTGOING:
                        // An attachment state not listed sets the text to null, which the row
                        // shows as empty.
                        switch (message.attachment.uploadState) {
                            case UPLOADING:
                                text = context.getText(R.string.message_overview_outgoing_progress);
                                break;
                            case ERROR_UPLOAD:
                                text = context.getText(R.string.message_overview_outgoing_error);
                                break;
                            case FILE_NOT_EXISTS:
                                text = context.getText(R.string.message_overview_outgoing_error);
                                break;
                            case DOWNLOADING:
                                text = context.getText(R.string.message_overview_incoming_progress);
                                break;
                            case ERROR_DOWNLOAD:
                                text = context.getText(R.string.message_overview_incoming_error);
                                break;
                            default:
                                text = null;
                                break;
                        }
                        // Status-like previews (progress, errors, joined group) skip the sender
                        // prefix below.
                        isStatus = true;
                        break;
                    case ERROR_INCOMING:
                        text = context.getText(R.string.message_overview_incoming_error);
                        isStatus = true;
                        break;
                    case ERROR_OUTGOING:
                        text = context.getText(R.string.message_overview_outgoing_error);
                        isStatus = true;
                        break;
                    case STATUS:
                        text = context.getText(R.string.message_overview_joined_group);
                        isStatus = true;
                        break;
                    case FILE_NO_READ_PERMISSION_INCOMING:
                    case FILE_NO_READ_PERMISSION_OUTGOING:
                        text = context.getString(R.string.message_overview_file_missing_permission);
                        break;
                    case FILE_NOT_FOUND_INCOMING:
                    case FILE_NOT_FOUND_OUTGOING:
                        text = context.getString(R.string.message_overview_file_not_found);
                        break;
                    case MANUAL_DOWNLOAD_INCOMING: // manual download
                    case MANUAL_DOWNLOAD_OUTGOING:
                        text = context.getText(R.string.message_overview_manual_download);
                        break;
                }
                // For room conversations, the preview is wrapped in a format string. Outgoing
                // messages get the recipient's name as sender when one is present; other messages use
                // the self format.
                if (message.isGroupMessage() && !isStatus) {
                    if (message.isOutgoing()) {
                        final String senderName = message.getDisplayName();
                        if (ValueChecks.hasText(senderName)) {
                            final String sender = String.format(context.getString(R.string.messages_group_other_subtext_format), senderName, text);
                            holder.messageText.setText(sender);
                        } else {
                            holder.messageText.setText(text);
                        }
                    } else {
                        final String sender = String.format(context.getString(R.string.messages_group_self_subtext_format), text);
                        holder.messageText.setText(sender);
                    }
                } else {
                    holder.messageText.setText(text);
                }
            }

            // Messages after midnight show the clock time; anything at or before today's start
            // shows the full date.
            if (message.timestamp > todayStartMillis) {
                holder.dateText.setText(UiUtils.formatClockTime(message.timestamp));
            } else {
                holder.dateText.setText(UiUtils.formatFullDate(message.timestamp));
            }
            if (message.readStatus == ChatMessage3.MessageRead.UNREAD) {
                holder.nameText.setTypeface(null, Typeface.BOLD);
                holder.messageText.setTypeface(null, Typeface.BOLD);
                holder.dateText.setTypeface(null, Typeface.BOLD);
                holder.dateText.setTextColor(accentColor);

                // The counter is capped for display. 100 or more unread shows "99", so it never
                // grows past two digits.
                final int unreadCount = ChatMessageStore.getCountFor(message.getChatJid());
                // With zero unread on an UNREAD row, visibility and text are left as the recycled
                // view had them.
                if (unreadCount > 0) {
                    holder.unreadCounterView.setText(unreadCount < 100 ? String.valueOf(unreadCount) : "99");
                    holder.unreadCounterView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.nameText.setTypeface(null, Typeface.NORMAL);
                holder.messageText.setTypeface(null, Typeface.NORMAL);
                holder.dateText.setTypeface(null, Typeface.NORMAL);
                holder.dateText.setTextColor(secondaryTextColor);
                holder.unreadCounterView.setVisibility(View.GONE);
            }
            if (ChatUtils.isMuted(message.getChatJid())) {
                holder.muteView.setVisibility(View.VISIBLE);
            } else {
                holder.muteView.setVisibility(View.GONE);
            }
        }

        // A position with no message returns the recycled view as is, or null when no view was
        // given.
        if (view != null) {
            final boolean selected = position == selectedPosition;
            view.setSelected(selected);
        }
        return view;
    }

    private void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Shows a letter avatar at once as the placeholder, while ImageLoader fetches the contact's
     * photo URI. The URI is built from contact.sourceType as the Contacts row id. Any failure is
     * only printed, leaving the view unchanged.
     */
    private void loadContactAvatar(final ContactRecord contact, final ImageView imageView) {
        try {
            int color;
            if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                // With random colours on, the colour comes from the display name, so the same
                // contact always gets the same colour.
                color = ColorGenerator.generateColor(contact.getDisplayName(), 200);
            } else {
                color = ContextCompat.getColor(context, R.color.circular_icon_background);
            }

            final Bitmap icon = AvatarBitmaps.createLetterAvatar(context, avatarSize, avatarSize, color, contact.getDisplayName(), iconSize);
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.sourceType);
            ImageLoader.getInstance().displayUri(uri, imageView, icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws only a letter avatar from text; text may be null. Failures are printed and the image
     * view keeps its previous bitmap.
     */
    private void loadTextAvatar(final String text, final ImageView imageView) {
        try {

            int color;
            if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                color = ColorGenerator.generateColor(text, 200);
            } else {
                color = ContextCompat.getColor(context, R.color.circular_icon_background);
            }
            final Bitmap icon = AvatarBitmaps.createLetterAvatar(context, avatarSize, avatarSize, color, text, iconSize);
            imageView.setImageBitmap(icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Local midnight of the current day in the default time zone, in epoch milliseconds.
     */
    private static long startOfToday() {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c.getTimeInMillis();
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById calls.
     */
    final class MessageViewHolder {
        final ImageView avatarView;
        final TextView nameText;
        final TextView messageText;
        final TextView dateText;
        final TextView unreadCounterView;
        final ImageView muteView;

        MessageViewHolder(final View view) {
            this.nameText = (TextView) view.findViewById(R.id.tvName);
            this.messageText = (TextView) view.findViewById(R.id.tvText);
            this.dateText = (TextView) view.findViewById(R.id.tvDate);
            this.unreadCounterView = (TextView) view.findViewById(R.id.unreadCounter);
            this.avatarView = (ImageView) view.findViewById(R.id.ivContact);
            this.muteView = (ImageView) view.findViewById(R.id.ivMute);
        }
    }
}
