/*
 * Abstract base for one chat message parsed from an XMPP stanza. fromMessage checks that the
 * stanza has a sender and either a body or out-of-band data. It then creates a ChatMessage for
 * normal, chat and headline stanzas, or a ChatMessage2 for groupchat, and lets that object fill
 * itself through parseStanza. Subclasses use extractTimestamp and buildAttachment to turn delay
 * information and out-of-band metadata into a timestamp and a ChatAttachment. compareTo orders
 * messages newest first, the nested enums decode indexes back into constants, and checkFileAccess
 * swaps a view type for an error type when a file is missing or unreadable.
 */
package unnamed;

import androidx.annotation.NonNull;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONObject;

/**
 * Implements the raw Comparable, so compareTo receives Object and casts it; comparing with
 * anything that is not a ChatMessage3 throws ClassCastException.
 */
@SuppressWarnings("unused")
public abstract class ChatMessage3 extends ReflectiveToString implements Comparable
{
    // CONSTANTS
    public final static int SUMMARY_LENGTH = 29;

    // ATTRIBUTES
    public int index;
    /**
     * buildAttachment copies this into attachment.fileId, so geolocation snapshot file names
     * depend on it.
     */
    public String messageId;
    public String body;
    /**
     * The sort key for compareTo; extractTimestamp supplies it in epoch milliseconds.
     */
    public long timestamp;
    public MessageRead readStatus = MessageRead.UNREAD;
    /**
     * New messages start PENDING; isAcknowledged and isUnacknowledged compare this field only
     * against ACKNOWLEDGED.
     */
    public MessageState deliveryState = MessageState.PENDING;
    public ChatAttachment attachment;
    /**
     * The contact and phone ids found for the message's sender; -1 until a lookup finds them.
     */
    protected int cachedContactId = -1;
    protected int cachedPhoneId = -1;

    public abstract boolean isDelivered();

    public abstract boolean isIncoming();

    public abstract boolean isSent();

    public abstract boolean isGroupMessage();

    public abstract boolean isChatMessage();

    /**
     * Fills this freshly created instance from the stanza and returns the message that fromMessage
     * hands back to its caller.
     */
    protected abstract ChatMessage3 parseStanza(Message stanza);

    public abstract String getChatJid();

    public abstract String getSenderJid();

    public abstract String getDisplayName();

    public abstract ContactPhone getContactPhone();

    public abstract ContactRecord getContactRecord();

    public abstract ViewType getViewType();

    public final boolean isOutgoing()
    {
        // Defined only as the negation of isIncoming, so subclasses decide just the incoming side.
        return !this.isIncoming();
    }

    // HELPERS

    public static ChatMessage3 fromMessage(Message xmppStanza)
    {
        // Stays null when the stanza fails the content or sender check, or when its type matches
        // no case below, as with error stanzas. Callers must therefore handle a null result.
        ChatMessage3 chatMessage = null;

        // A stanza that carries only an out-of-band attachment and no body still qualifies; in
        // either case the sender must have text.
        if ((xmppStanza.getBody() != null || xmppStanza.getExtension("jabber:x:oob") != null)
                && ValueChecks.hasText(xmppStanza.getFrom())) {
            switch (xmppStanza.getType()) {
                case normal:
                case chat:
                case headline:
                    // The normal, chat and headline types all become one-to-one ChatMessage
                    // instances; only groupchat yields a ChatMessage2.
                    chatMessage = new ChatMessage().parseStanza(xmppStanza);
                    break;
                case groupchat:
                    chatMessage = new ChatMessage2().parseStanza(xmppStanza);
                    break;
            }
        }

        return chatMessage;
    }

    private boolean isUnacknowledged()
    {
        return !(this.deliveryState == MessageState.ACKNOWLEDGED);
    }

    private boolean isAcknowledged()
    {
        return (this.deliveryState == MessageState.ACKNOWLEDGED);
    }

    private boolean isNotIncoming()
    {
        // Reads isSent, not isIncoming, so the result is true for any message whose subclass
        // reports it as not sent.
        return !this.isSent();
    }

    /**
     * Prefers the delay stamp that offline or history stanzas carry and otherwise uses the current
     * clock, so the result is never 0.
     */
    static long extractTimestamp(Message xmppStanza)
    {
        long timestamp = 0;

        if (xmppStanza != null) {
            // The instanceof test rules out both a missing extension and an extension of another
            // class before the cast.
            if (xmppStanza.getExtension(DelayInformation.NAMESPACE) instanceof DelayInformation) {
                DelayInformation delay = (DelayInformation) xmppStanza.getExtension(DelayInformation.NAMESPACE);

                if (delay != null) {
                    // A stamp of exactly epoch 0 counts as no stamp and is replaced by the current
                    // time below.
                    timestamp = delay.getStamp().getTime();
                }
            }
        }

        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }

        return timestamp;
    }

    /**
     * Returns null when there is no out-of-band data, when the MIME type matches no branch, when a
     * geolocation lacks coordinates, or when any step throws. Branch order matters: the exact
     * geolocation match is tried first, then substring tests for vcard, image, audio and video. A
     * type such as text/vcard therefore never reaches the image test.
     */
    static ChatAttachment buildAttachment(ChatMessage3 chatMessage, OutOfBandData outOfBandData)
    {
        ChatAttachment attachment = null;

        if (outOfBandData != null) {
            // extract attachment meta data from OOB data
            try {
                FileStorage fileStorage = FileStorage.getInstance();
                // Read once at the start; when the user is not logged in, every media attachment
                // below stays MANUAL_DOWNLOAD.
                boolean autoDownload = AccountManager2.isXmppLoggedIn();
                String mimeType = outOfBandData.mimeType;
                String geolocationData = outOfBandData.location;
                String attachmentUrl = outOfBandData.url;
                String vcardData = outOfBandData.vcard;

                attachment = new ChatAttachment();
                attachment.mimeType = mimeType;
                // The message id doubles as the file id, and geolocation snapshots are named from
                // it.
                attachment.fileId = chatMessage.messageId;

                // The cast follows isChatMessage, so any message that is not a chat message is
                // cast to ChatMessage2. If that cast fails, the catch below runs and the method
                // returns null.
                if (chatMessage.isChatMessage()) {
                    attachment.remoteId = ((ChatMessage) chatMessage).peerJid;
                } else {
                    attachment.remoteId = ((ChatMessage2) chatMessage).roomJid;
                }

                if (ValueChecks.textEquals(attachment.mimeType, "text/geolocation") && ValueChecks.hasText(geolocationData)) {
                    // process geolocation attachment
                    JSONObject geolocation = new JSONObject(geolocationData);

                    // Both coordinates are required; if either is missing, the whole attachment is
                    // dropped.
                    if (!geolocation.isNull("lat") && !geolocation.isNull("long")) {
                        attachment.latitude = geolocation.getDouble("lat");
                        attachment.longitude = geolocation.getDouble("long");

                        // Name and address are copied only as a pair, so a geolocation that has
                        // just one of them keeps neither.
                        if (!geolocation.isNull("name") && !geolocation.isNull("address")) {
                            attachment.name = geolocation.getString("name");
                            attachment.address = geolocation.getString("address");
                        }

                        // A message id of abc gives abc.jpg in internal image storage, the path
                        // expected for the map snapshot; url holds the map address that MapUtils
                        // builds.
                        String fileName = attachment.fileId + ".jpg";

                        attachment.url = MapUtils.staticMapUrl(attachment.latitude, attachment.longitude, MapUtils.MapType.roadmap);
                        String filePath = fileStorage.getFilePath(FileStorage.StorageType.IMAGE_INTERNAL, fileName);
                        attachment.path = filePath;
                        // Geolocation and vCard attachments carry no transfer state, unlike the
                        // media branches.
                        attachment.uploadState = null;
                    } else {
                        attachment = null;
                    }
                } else if (attachment.mimeType.contains("text/vcard") && ValueChecks.hasText(vcardData)) {
                    // process vCard attachment
                    attachment.vcard = vcardData;
                    // The vCard text travels inside the attachment itself, so there is no local
                    // file path.
                    attachment.path = null;
                    attachment.uploadState = null;
                } else if (attachment.mimeType.contains("image") && ValueChecks.hasText(attachmentUrl)) {
                    // process image attachment
                    String[] urlParts = attachmentUrl.split("/");
                    // The file name joins the last URL segment with the MIME subtype: a URL ending
                    // in /files/xyz with image/png gives xyz.png. split drops a trailing empty
                    // part, so a URL ending in a slash uses the segment before it.
                    String urlName = urlParts[urlParts.length - 1];
                    String[] mimeParts = attachment.mimeType.split("/");
                    String fileExtension = mimeParts[mimeParts.length - 1];
                    String fileName = urlName + "." + fileExtension;

                    String path = fileStorage.getFilePath(FileStorage.StorageType.IMAGE, fileName);
                    String internalPath = fileStorage.getFilePath(FileStorage.StorageType.IMAGE_INTERNAL, fileName);
                    boolean fileExistsInPublicDirectory = FileUtils.exists(path);
                    boolean fileFoundInternal = FileUtils.exists(internalPath);

                    // outgoing files keep the public path even when the file is not there
                    if (!(fileExistsInPublicDirectory && !fileFoundInternal) && chatMessage.isIncoming()) {
                        // For an incoming message the internal path wins unless the file exists
                        // only in the public directory. Public present and internal missing keeps
                        // the public path; every other combination switches to the internal one.
                        path = internalPath;
                    }

                    attachment.url = attachmentUrl;
                    attachment.path = path;
                    // MANUAL_DOWNLOAD is the default. It becomes DOWNLOADING only when the user is
                    // logged in and either the auto-download setting is on or a copy already
                    // exists in either location.
                    attachment.uploadState = ChatAttachment.TransferState.MANUAL_DOWNLOAD;

                    if (autoDownload) {
                        if (AppConfig.getInstance().getBooleanById(R.bool.filesharing_auto_download_images)
                                || fileExistsInPublicDirectory || fileFoundInternal) {
                            attachment.uploadState = ChatAttachment.TransferState.DOWNLOADING;
                        }
                    }
                } else if (attachment.mimeType.contains("audio") && ValueChecks.hasText(attachmentUrl)) {
                    // process audio attachment
                    String[] urlParts = attachmentUrl.split("/");
                    // Names are built the same way as for images: a URL ending in /v/note with
                    // audio/ogg gives note.ogg.
                    String urlName = urlParts[urlParts.length - 1];
                    String[] mimeParts = attachment.mimeType.split("/");
                    String fileExtension = mimeParts[mimeParts.length - 1];
                    String fileName = urlName + "." + fileExtension;

                    attachment.url = attachmentUrl;
                    // Audio chooses its directory by direction alone: public AUDIO for outgoing
                    // messages, AUDIO_INTERNAL for incoming ones. No existence check takes part in
                    // the choice.
                    String path = chatMessage.isOutgoing()
                            ? fileStorage.getFilePath(FileStorage.StorageType.AUDIO, fileName)
                            : fileStorage.getFilePath(FileStorage.StorageType.AUDIO_INTERNAL, fileName);
                    attachment.path = path;
                    // Only the chosen path is checked, so a copy in the other directory does not
                    // trigger DOWNLOADING.
                    boolean fileExists = FileUtils.exists(path);

                    attachment.uploadState = ChatAttachment.TransferState.MANUAL_DOWNLOAD;

                    if (autoDownload) {
                        if (AppConfig.getInstance().getBooleanById(R.bool.filesharing_auto_download_audio)
                                || fileExists) {
                            attachment.uploadState = ChatAttachment.TransferState.DOWNLOADING;
                        }
                    }
                } else if (attachment.mimeType.contains("video") && ValueChecks.hasText(attachmentUrl)) {
                    // process video attachment
                    String[] urlParts = attachmentUrl.split("/");
                    String urlName = urlParts[urlParts.length - 1];
                    String[] mimeParts = attachment.mimeType.split("/");
                    String fileExtension = mimeParts[mimeParts.length - 1];
                    String fileName = urlName + "." + fileExtension;
                    String path = fileStorage.getFilePath(FileStorage.StorageType.VIDEO, fileName);
                    String internalPath = fileStorage.getFilePath(FileStorage.StorageType.VIDEO_INTERNAL, fileName);
                    boolean filePathExists = FileUtils.exists(path);
                    boolean filePathInternalExists = FileUtils.exists(internalPath);

                    // outgoing files keep the public path even when the file is not there
                    if (!(filePathExists && !filePathInternalExists) && chatMessage.isIncoming()) {
                        // Same rule as for images: incoming video moves to the internal path
                        // unless the file exists publicly but not internally.
                        path = internalPath;
                    }

                    attachment.url = attachmentUrl;
                    attachment.path = path;
                    attachment.uploadState = ChatAttachment.TransferState.MANUAL_DOWNLOAD;

                    if (autoDownload) {
                        if (AppConfig.getInstance().getBooleanById(R.bool.filesharing_auto_download_videos)
                                || filePathExists || filePathInternalExists) {
                            // As with images, an existing copy in either directory triggers
                            // DOWNLOADING while the user is logged in, even when video
                            // auto-download is off.
                            attachment.uploadState = ChatAttachment.TransferState.DOWNLOADING;
                        }
                    }
                } else {
                    // Any other MIME type, such as application/pdf, yields no attachment. So does
                    // a recognised type whose data or URL has no text.
                    attachment = null;
                }
            } catch (Exception exception) {
                // Errors while parsing the geolocation JSON, a null MIME type and failed casts all
                // end here. The attachment is dropped rather than left half filled.
                attachment = null;
                exception.printStackTrace();
            }
        }

        return attachment;
    }

    @Override
    public int compareTo(@NonNull Object other)
    {
        // Delegates to compareByTime, so message content plays no part in the ordering.
        ChatMessage3 message = (ChatMessage3) other;
        return this.compareByTime(message);
    }

    private int compareByTime(@NonNull ChatMessage3 other)
    {
        // The comparison is reversed, so sorting puts later messages first. With this at 100 and
        // other at 200, it returns 1 and places this after other.
        if (this.timestamp < other.timestamp) {
            return 1;
        }

        if (this.timestamp > other.timestamp) {
            return -1;
        }

        // Equal timestamps compare as 0, so a stable sort such as Collections.sort keeps those
        // messages in their existing order.
        return 0;
    }

    public enum MessageDirection
    {
        MESSAGE_INCOMING, MESSAGE_OUTGOING, EXCEPTION;

        public static MessageDirection fromIndex(int index)
        {
            // Indexes follow declaration order, 0 for incoming and 1 for outgoing. Reordering or
            // inserting constants changes what a given index decodes to.
            MessageDirection[] directions = MessageDirection.values();

            // Negative indexes and those past the end fall back to EXCEPTION instead of throwing.
            if (index < 0 || index >= directions.length) {
                return EXCEPTION;
            }

            return directions[index];
        }
    }

    public enum MessageState
    {
        NOT_READY_FOR_SENDING,
        PENDING,
        ACKNOWLEDGED,
        EXCEPTION;

        public static MessageState fromIndex(int index)
        {
            MessageState[] types = MessageState.values();

            // Same bounds rule as MessageDirection: index 1 gives PENDING, while index 7 gives
            // EXCEPTION.
            if (index < 0 || index >= types.length) {
                return EXCEPTION;
            }

            return types[index];
        }
    }

    /**
     * View types of chat messages
     */
    public enum ViewType
    {
        SECTION(false),
        STATUS(false),
        TEXT_INCOMING(true),
        TEXT_OUTGOING(false),
        AUDIO_INCOMING(true),
        AUDIO_OUTGOING(false),
        GEOLOCATION_INCOMING(true),
        GEOLOCATION_OUTGOING(false),
        GEOPLACE_INCOMING(true),
        GEOPLACE_OUTGOING(false),
        IMAGE_INCOMING(true),
        IMAGE_OUTGOING(false),
        VIDEO_INCOMING(true),
        VIDEO_OUTGOING(false),
        CONTACT_INCOMING(true),
        CONTACT_OUTGOING(false),
        PROGRESS_OUTGOING(false),
        PROGRESS_INCOMING(true),
        MANUAL_DOWNLOAD_INCOMING(true),
        MANUAL_DOWNLOAD_OUTGOING(false),
        ERROR_INCOMING(true),
        ERROR_OUTGOING(false),
        ATTACHMENT_UNKNOWN_IN(true),
        ATTACHMENT_UNKNOWN_OUT(false),
        FILE_NOT_FOUND_OUTGOING(false),
        FILE_NOT_FOUND_INCOMING(true),
        FILE_NO_READ_PERMISSION_INCOMING(true),
        FILE_NO_READ_PERMISSION_OUTGOING(false),
        EXCEPTION(false);

        /**
         * Direction flag that checkFileAccess reads to pick the matching error type; SECTION,
         * STATUS and EXCEPTION count as outgoing.
         */
        public final boolean incoming;

        public static ViewType fromIndex(int index)
        {
            ViewType[] types = ViewType.values();

            // There are 29 constants, so indexes 0 to 28 decode directly, with 28 itself being
            // EXCEPTION; -1 or 29 also give EXCEPTION.
            if (index < 0 || index >= types.length) {
                return EXCEPTION;
            }

            return types[index];
        }

        ViewType(boolean incoming)
        {
            this.incoming = incoming;
        }
    }

    /**
     * Message read status.
     */
    public enum MessageRead
    {
        UNREAD,
        READ,
        EXCEPTION;

        public static MessageRead fromIndex(int index)
        {
            MessageRead[] types = MessageRead.values();

            // Index 0 is UNREAD and 1 is READ; any other index decodes to EXCEPTION.
            if (index < 0 || index >= types.length) {
                return EXCEPTION;
            }

            return types[index];
        }
    }

    public enum DeliveryResult
    {
        NOT_DELIVERED, DELIVERED, EXCEPTION;

        public static DeliveryResult fromIndex(int index)
        {
            DeliveryResult[] types = DeliveryResult.values();

            // Index 0 is NOT_DELIVERED and 1 is DELIVERED; any other index decodes to EXCEPTION.
            if (index < 0 || index >= types.length) {
                return EXCEPTION;
            }

            return types[index];
        }
    }

    /**
     * A missing file is checked before readability, so a missing file always reports
     * FILE_NOT_FOUND. For example, IMAGE_INCOMING with no file becomes FILE_NOT_FOUND_INCOMING,
     * while a file that exists and is readable returns the type unchanged.
     */
    static ViewType checkFileAccess(ViewType viewType, String fileUrl)
    {
        boolean fileExists = FileUtils.exists(fileUrl);
        ViewType type;

        if (!fileExists) {
            if (viewType.incoming) {
                type = ViewType.FILE_NOT_FOUND_INCOMING;
            } else {
                type = ViewType.FILE_NOT_FOUND_OUTGOING;
            }
        } else if (!FileUtils.isReadable(fileUrl)) {
            if (viewType.incoming) {
                type = ViewType.FILE_NO_READ_PERMISSION_INCOMING;
            } else {
                type = ViewType.FILE_NO_READ_PERMISSION_OUTGOING;
            }
        } else {
            type = viewType;
        }

        return type;
    }
}
