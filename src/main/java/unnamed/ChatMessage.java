/*
 * Represents a one-to-one XMPP chat message. parseStanza fills an instance from a Smack Message,
 * deciding direction by comparing the sender with the account's own bare JID and storing the other
 * party as peerJid. The contact getters resolve peerJid through ContactStore, using the inherited
 * cached ids when they are set. getViewType maps the attachment's transfer state, the direction
 * and the content to the row layout to show.
 */
package unnamed;

import android.content.ContentValues;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A chat message parsed from an XMPP stanza; the inherited cachedContactId and cachedPhoneId fields
 * cache contact and number ids, with -1 meaning not cached yet.
 */
public final class ChatMessage extends ChatMessage3 {
  public String peerJid;
  public MessageDirection direction;
  public String resource;
  /**
   * A new message counts as undelivered until parseStanza marks it delivered.
   */
  public DeliveryResult deliveryResult = DeliveryResult.NOT_DELIVERED;

  @Override
  public boolean isChatMessage() {
    return true;
  }

  @Override
  public boolean isDelivered() {
    return deliveryResult == DeliveryResult.DELIVERED;
  }

  @Override
  public boolean isGroupMessage() {
    return false;
  }

  @Override
  public boolean isIncoming() {
    // Any direction other than outgoing, including null, counts as incoming.
    return direction != MessageDirection.MESSAGE_OUTGOING;
  }

  private boolean isSelfMessage() {
    return ValueChecks.textEquals(peerJid, AppConfig.getInstance().getXmppBareJid());
  }

  @Override
  public boolean isSent() {
    // A message whose peer is the account's own JID always counts as sent. Any other message
    // counts as sent unless its resource equals this install's instance id.
    return (isSelfMessage() || !ValueChecks.textEquals(resource, AppConfig.getInstance().getGooglePlayInstanceId()));
  }

  @Override
  public String getChatJid() {
    return peerJid;
  }


  @Override
  public String getSenderJid() {
    return peerJid;
  }

  @Override
  public String getDisplayName() {
    // A cached id goes straight to the store's name for it, even if that name is empty.
    if (cachedContactId != -1) {
      return ContactStore.getInstance().getContactName(cachedContactId);
    }

    ContactRecord contact = getContactRecord();
    if (contact != null) {
      // The record's sourceType is stored as the cached id, so later calls take the branch above.
      cachedContactId = contact.sourceType;
      if (ValueChecks.hasText(contact.getDisplayName())) {
        return contact.getDisplayName();
      }
    }

    if (ValueChecks.hasText(peerJid)) {
      // With no usable contact name the peer JID is shown, formatted when the setting is on; a
      // message with no peer yields an empty string.
      return AppConfig.getInstance().isEnableDisplayNameFormatting() ? AppComponent.toDisplayNumber(peerJid) : peerJid;
    }
    return "";
  }

  @Override
  public ContactRecord getContactRecord() {
    // Unlike getContactPhone, this lookup does not cache what it finds.
    if (cachedContactId != -1) {
      return ContactStore.getInstance().getContact(cachedContactId);
    }

    if (ValueChecks.hasText(peerJid)) {
      return ContactStore.getInstance().findContactBySipUri(peerJid);

    }

    return null;
  }

  @Override
  public ContactPhone getContactPhone() {
    // Both ids must be cached; otherwise the number is looked up by address and its phoneId is
    // cached.
    if ((cachedContactId != -1) && (cachedPhoneId != -1)) {
      return ContactStore.getInstance().findNumberById(cachedContactId, cachedPhoneId);
    }

    if (ValueChecks.hasText(peerJid)) {
      ContactPhone detail = ContactStore.getInstance().findNumberByAddress(peerJid);
      if (detail != null) {
        cachedPhoneId = detail.phoneId;
        return detail;
      }
    }
    return null;
  }

  @Override
  public ViewType getViewType() {
    // Transfer state wins over content: error, progress and manual-download states pick their
    // layouts first. Finished states and a null state fall through to the content checks below.
    if ((attachment != null) && (attachment.uploadState != null)) {
      switch (attachment.uploadState) {
        case FILE_NOT_EXISTS:
          return isOutgoing() ? ViewType.ERROR_OUTGOING : ViewType.ERROR_INCOMING;
        case ERROR_DOWNLOAD:
          return isOutgoing() ? ViewType.ERROR_OUTGOING : ViewType.ERROR_INCOMING;
        case ERROR_UPLOAD:
          // A failed upload is always shown as outgoing, whatever the direction.
          return ViewType.ERROR_OUTGOING;
        case DOWNLOADING:
        case UPLOADING:
          return isOutgoing() ? ViewType.PROGRESS_OUTGOING : ViewType.PROGRESS_INCOMING;
        case MANUAL_DOWNLOAD:
          return isOutgoing() ? ViewType.MANUAL_DOWNLOAD_OUTGOING : ViewType.MANUAL_DOWNLOAD_INCOMING;
      }

    }

    if (ValueChecks.hasText(peerJid)) {
      if (isOutgoing()) {
        if (attachment == null) { return ViewType.TEXT_OUTGOING; }

        // Order matters here. hasPlace implies hasLocation, so places must be tested before bare
        // locations. File-backed types go through checkFileAccess with the local path.
        if (attachment.isAudio()) return ChatMessage3.checkFileAccess(ViewType.AUDIO_OUTGOING, attachment.path);
        if (attachment.hasPlace()) return ViewType.GEOPLACE_OUTGOING;
        if (attachment.hasLocation()) return ViewType.GEOLOCATION_OUTGOING;
        if (attachment.isImage()) return ChatMessage3.checkFileAccess(ViewType.IMAGE_OUTGOING, attachment.path);
        if (attachment.isVideo()) return ChatMessage3.checkFileAccess(ViewType.VIDEO_OUTGOING, attachment.path);
        if (attachment.isVcard()) return ViewType.CONTACT_OUTGOING;
        return ViewType.ATTACHMENT_UNKNOWN_OUT;
      }
      if (attachment == null) { return ViewType.TEXT_INCOMING; }

      if (attachment.isAudio()) return ChatMessage3.checkFileAccess(ViewType.AUDIO_INCOMING, attachment.path);
      if (attachment.hasPlace()) return ViewType.GEOPLACE_INCOMING;
      if (attachment.hasLocation()) return ViewType.GEOLOCATION_INCOMING;
      if (attachment.isImage()) return ChatMessage3.checkFileAccess(ViewType.IMAGE_INCOMING, attachment.path);
      if (attachment.isVideo()) return ChatMessage3.checkFileAccess(ViewType.VIDEO_INCOMING, attachment.path);
      if (attachment.isVcard()) return ViewType.CONTACT_INCOMING;
      return ViewType.ATTACHMENT_UNKNOWN_IN;
    }

    // Without a peer JID the message is shown as a section row.
    return ViewType.SECTION;
  }

  /**
   * Parse message packet from SMACK library.
   *
   * @param pkg Message package received from SMACK library
   * @return The pointer to built ChatMessage object or null if failed.
   */
  @Override
  protected final ChatMessage3 parseStanza(Message pkg) {
    // Only stanzas with a body or an out-of-band extension, plus a non-empty sender, are parsed;
    // others give null. The instance itself is filled in and returned.
    if (((pkg.getBody() != null) || (pkg.getExtension("jabber:x:oob") != null)) && ValueChecks.hasText(pkg.getFrom())) {
      String sender = StringUtils.maybeToString(pkg.getFrom());
      ContentValues c = JidUtils.buildJidValues(sender);
      String from = c.getAsString("jid");
      String resource = c.getAsString("resource");

      sender = StringUtils.maybeToString(pkg.getTo());
      c = JidUtils.buildJidValues(sender);
      String to = c.getAsString("jid");
      final String toResource = c.getAsString("resource");

      // Comparing bare JIDs makes a message sent by the account from any resource outgoing, with
      // the recipient as peer and the recipient's resource kept.
      boolean isOutgoing = ValueChecks.textEquals(from, AppConfig.getInstance().getXmppBareJid());

      String s = pkg.toString();
      // Read state is inferred from the carbons namespace appearing anywhere in the stanza's
      // string form.
      boolean read = s.contains("urn:xmpp:carbons");

      timestamp = extractTimestamp(pkg);

      body = pkg.getBody();
      messageId = pkg.getStanzaId();
      peerJid = (isOutgoing ? to : from);
      this.resource = (isOutgoing ? toResource : resource);
      readStatus = (read ? ChatMessage3.MessageRead.READ : ChatMessage3.MessageRead.UNREAD);
      deliveryResult = DeliveryResult.DELIVERED;
      direction = (isOutgoing ? MessageDirection.MESSAGE_OUTGOING : MessageDirection.MESSAGE_INCOMING);
      deliveryState = MessageState.ACKNOWLEDGED;

      // out-of-band...
      if (pkg.getExtension("jabber:x:oob") != null) {
        OutOfBandData oobData = (OutOfBandData) pkg.getExtension("jabber:x:oob");

        attachment = buildAttachment(this, oobData);
        // If no attachment can be built, the link becomes text. A description "desc" and url "u"
        // give the body "desc u"; with no description the body is just "u".
        if (attachment == null) {
          body = ValueChecks.hasText(oobData.description) ? oobData.description + " " + oobData.url : oobData.url;
        }
      }
      return this;
    }
    return null;
}

  /**
   * Returns true only when there is a peer and either text or an attachment. Attachments other
   * than location, image, audio and video, such as a vCard, give false.
   */
  private boolean isAcknowledged() {
    if (ValueChecks.isEmptyText(peerJid)) {
      return false;
    }
    if ((attachment == null) && (ValueChecks.isEmptyText(body))) {
      return false;
    }
    return (attachment == null) || (attachment.hasLocation()) || (attachment.isImage()) || (attachment.isAudio()) || (attachment.isVideo());
  }

  /**
   * Matches equals: both use only index and messageId, which holds the stanza id.
   */
  public int hashCode() {
    int prime = 31;
    // Example: index 2 and a null messageId give 31 + 2 = 33.
    int result = prime + this.index;
    result = prime * result + (this.messageId == null ? 0 : this.messageId.hashCode());

    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof ChatMessage)) return false;
    ChatMessage other = (ChatMessage) obj;
    if (this.index != other.index) return false;
    if (this.messageId == null) {
      if (other.messageId != null) {
        return false;
      }
    } else if (!this.messageId.equals(other.messageId)) {
      return false;
    }
    return true;
  }
}
