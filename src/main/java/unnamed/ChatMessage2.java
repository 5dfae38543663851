/*
 * Represents one message in a multi-user chat room. It answers the questions the chat list asks of
 * a message: direction, sender, display name, contact lookups and which row layout to draw.
 * parseStanza fills the fields from an incoming Smack Message and returns this object or null. It
 * resolves the sender's real jid through the room occupants held in ContactRoomCache.
 * getDisplayName, getContactRecord and getContactPhone share the inherited cachedContactId and
 * cachedPhoneId fields, and a value of -1 sends them to a fresh store search. Equality and hashing
 * use only index and messageId.
 */
package unnamed;

import android.content.ContentValues;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A group-chat message. roomJid holds the room jid, resource holds the sender's nickname and
 * fullJid holds the occupant's real jid.
 */
public final class ChatMessage2 extends ChatMessage3
{
   /* Member Variables */
   public String roomJid;
   public String resource;
   /**
    * Compared with this account's bare jid by isIncoming, and used as the key for every contact
    * and phone search below.
    */
   public String fullJid;
   /**
    * Preferred sender name; getDisplayName tries it before any contact lookup.
    */
   public String displayText;
   /**
    * Any value other than MESSAGE makes getViewType return STATUS for a room message; parseStanza
    * always sets MESSAGE.
    */
   public GroupMessageStore.MessageType itemType;
   
   @Override
   public final boolean isChatMessage()
   {
      // A room message answers false here and true from isGroupMessage.
      return false;
   }
   
   @Override
   public final boolean isIncoming()
   {
      // Compares the sender's real jid with this account's bare jid, so any message whose fullJid
      // differs from it counts as incoming.
      return !ValueChecks.textEquals(this.fullJid, AppConfig.getInstance().getXmppBareJid());
   }
   
   @Override
   public final boolean isGroupMessage()
   {
      return true;
   }

   @Override
   public final boolean isSent()
   {
      // True once the message is ACKNOWLEDGED, or whenever the nickname differs from the
      // configured XMPP username. This means any message from another occupant counts as sent.
      return isMarkedSent() || !ValueChecks.textEquals(this.resource, AppConfig.getInstance().getStringById(R.string.xmpp_username));
   }
   
   /** A message the server has acknowledged (its echo arrived, or it was stored as sent). */
   private boolean isMarkedSent()
   {
      return this.deliveryState == MessageState.ACKNOWLEDGED;
   }

   @Override
   public final boolean isDelivered()
   {
      // Room messages keep no per-message delivery state here, so the answer is fixed.
      return true;
   }
   
   @Override
   public final String getChatJid()
   {
      // The chat of a room message is the room.
      return this.roomJid;
   }

   @Override
   public final String getSenderJid()
   {
      return this.fullJid;
   }
   
   /* Resolves the name in order: display text > stored contact > resource.
    */
   @Override
   public final String getDisplayName()
   {
      // When formatting is on and displayText is formatted, only the formatted result is tried. If
      // it comes back empty, the raw displayText is skipped and the lookups below run.
      if (AppConfig.getInstance().isEnableDisplayNameFormatting() && AppComponent.isFormatted(this.displayText))
      {
         // Only use if not empty.
         String matchName = AppComponent.toDisplayNumber(this.displayText);
         if (ValueChecks.hasText(matchName))
         {
            return matchName;
         }
      }    
      else if (ValueChecks.hasText(this.displayText))
      {
         // Reached only when formatting is off or displayText is not formatted.
         return this.displayText;
      }
      
      // Check stored name
      if (this.cachedContactId != -1)
      {
         // Once an id is cached, the store's name is returned as is, even if empty, and the
         // resource fallback below is not reached.
         return ContactStore.getInstance().getContactName(this.cachedContactId);
      }
      ContactRecord item = getContactRecord();
      if (item != null)
      {
         // Stores the record's sourceType as the cached id, so later calls here and in
         // getContactRecord go straight to the store lookup by id.
         this.cachedContactId = item.sourceType;
         if (ValueChecks.hasText(item.getDisplayName()))
         {
            return item.getDisplayName();
         }
      }
      
      // Fall back to the resource
      if (ValueChecks.hasText(this.resource))
      {
         // Last resort is the room nickname; with no nickname the result is an empty string, never
         // null.
         return this.resource;
      }
      return "";
   }
     
   @Override
   public final ContactRecord getContactRecord()
   {
      // Uses the id cached by getDisplayName. This method never caches, so until getDisplayName
      // has found a record, every call searches the store by fullJid.
      if (this.cachedContactId != -1)
      {
         return ContactStore.getInstance().getContact(this.cachedContactId);
      }
      ContactRecord item = null;
      if (ValueChecks.hasText(this.fullJid))
      {
         item = ContactStore.getInstance().findContactBySipUri(this.fullJid);
      }
      return item;
   }
   
   @Override
   public final ContactPhone getContactPhone()
   {
      // Uninitialized
      if ((this.cachedContactId == -1) || (this.cachedPhoneId == -1))
      {
         // Runs whenever either id is -1. It sets only cachedPhoneId, so while cachedContactId
         // stays -1, each call repeats the address search.
         if (ValueChecks.hasText(this.fullJid))
         {
            ContactPhone item = ContactStore.getInstance().findNumberByAddress(this.fullJid);
            if (item != null)
            {
               this.cachedPhoneId = item.phoneId;
               return item;
            }
         }
         return null;
      }
      // Both ids known, so the phone is fetched directly by contact and phone id.
      return ContactStore.getInstance().findNumberById(this.cachedContactId, this.cachedPhoneId);
   }
   
   @Override
   public final ViewType getViewType()
   {
      // Transfer state takes precedence over content type. Upload states not listed in the switch
      // fall through to the content checks below.
      if ((this.attachment != null) && (this.attachment.uploadState != null))
      {
         // Transfer state
         switch (this.attachment.uploadState)
         {
            case MANUAL_DOWNLOAD:
               if (isOutgoing())
               {
                  return ViewType.MANUAL_DOWNLOAD_OUTGOING;
               }
               return ViewType.MANUAL_DOWNLOAD_INCOMING;
               
            case UPLOADING:
            case DOWNLOADING:
               if (isOutgoing())
               {
                  return ViewType.PROGRESS_OUTGOING;
               }
               return ViewType.PROGRESS_INCOMING;
               
            case ERROR_DOWNLOAD:
               if (isOutgoing())
               {
                  return ViewType.ERROR_OUTGOING;
               }
               return ViewType.ERROR_INCOMING;
               
            case ERROR_UPLOAD:
               // An upload failure is drawn as outgoing whatever the message direction.
               return ViewType.ERROR_OUTGOING;
               
            case FILE_NOT_EXISTS:
               if (isOutgoing())
               {
                  return ViewType.ERROR_OUTGOING;
               }
               return ViewType.ERROR_INCOMING;
         }
      }
      if (ValueChecks.hasText(this.roomJid))
      {
         // Any item type other than MESSAGE is drawn as a status row before direction or
         // attachment are looked at.
         if (this.itemType != GroupMessageStore.MessageType.MESSAGE)
         {
            return ViewType.STATUS;
         }
         if (isOutgoing())
         {
            if (this.attachment == null)
            {
               return ViewType.TEXT_OUTGOING;
            }
            if (this.attachment.isAudio())
            {
               // Audio, image and video go through checkFileAccess with the local path, which may
               // replace the view type; geo, contact and plain text rows do not.
               return checkFileAccess(ViewType.AUDIO_OUTGOING, this.attachment.path);
            }
            // Geo place is tested before geo location, so an attachment answering true to both is
            // drawn as a place.
            if (this.attachment.isGeoPlace())
            {
               return ViewType.GEOPLACE_OUTGOING;
            }
            if (this.attachment.isGeoLocation())
            {
               return ViewType.GEOLOCATION_OUTGOING;
            }
            if (this.attachment.isImage())
            {
               return checkFileAccess(ViewType.IMAGE_OUTGOING, this.attachment.path);
            }
            if (this.attachment.isVideo())
            {
               return checkFileAccess(ViewType.VIDEO_OUTGOING, this.attachment.path);
            }
            if (this.attachment.isContact())
            {
               return ViewType.CONTACT_OUTGOING;
            }
            return ViewType.ATTACHMENT_UNKNOWN_OUT;
         }
         if (this.attachment == null)
         {
            return ViewType.TEXT_INCOMING;
         }
         if (this.attachment.isAudio())
         {
            return checkFileAccess(ViewType.AUDIO_INCOMING, this.attachment.path);
         }
         if (this.attachment.isGeoPlace())
         {
            return ViewType.GEOPLACE_INCOMING;
         }
         if (this.attachment.isGeoLocation())
         {
            return ViewType.GEOLOCATION_INCOMING;
         }
         if (this.attachment.isImage())
         {
            return checkFileAccess(ViewType.IMAGE_INCOMING, this.attachment.path);
         }
         if (this.attachment.isVideo())
         {
            return checkFileAccess(ViewType.VIDEO_INCOMING, this.attachment.path);
         }
         if (this.attachment.isContact())
         {
            return ViewType.CONTACT_INCOMING;
         }
         return ViewType.ATTACHMENT_UNKNOWN_IN;
      }
      // A message with no room jid is drawn as a section row.
      return ViewType.SECTION;
   }
   
   /**
    * Fills this object from a stanza and returns it. It returns null, leaving the fields
    * untouched, when the stanza has neither a body nor an out-of-band extension, or has no sender.
    */
   @Override
   protected final ChatMessage3 parseStanza(Message stanza)
   {
      // Verification
      if (((stanza.getBody() != null) || (stanza.getExtension("jabber:x:oob") != null)) && 
         (ValueChecks.hasText(stanza.getFrom())))
      {
         // A room message's sender address is the room jid with the nickname as resource; JidUtils
         // splits it into the bare room jid and that nickname.
         ContentValues jidParts = JidUtils.buildJidValues(StringUtils.maybeToString(stanza.getFrom()));
         String resource = jidParts.getAsString("resource");
         String contactJid = jidParts.getAsString("jid");
         
         // Match jid via group controller
         ContactRoomCache mucStore = ContactRoomCache.getInstance();
         String actualFullJid = null;
         if ((ValueChecks.hasText(contactJid)) && (ValueChecks.hasText(resource)))
         {
            // Look for existing room & fullJid
            MucRoom room = mucStore.getEntry(contactJid);
            if (room != null)
            {
               RoomOccupant occupant = null;
               if (ValueChecks.hasText(resource))
               {
                  // Linear scan of the room's occupants by nickname; the map key is not used for
                  // matching and the first hit wins.
                  for (String keyItem : room.occupants.keySet())
                  {
                     RoomOccupant item = room.occupants.get(keyItem);
                     if ((item != null) && (ValueChecks.textEquals(item.nickname, resource)))
                     {
                        occupant = item;
                        break;
                     }
                  }
               }
               
               if (occupant != null)
               {
                  actualFullJid = occupant.fullJid;
               }
            } 
         }
         
         // If none found, reconstruct jid
         if (ValueChecks.isEmptyText(actualFullJid))
         {
            // Without a matching occupant, the real jid is guessed from the nickname and the
            // configured server. For example, nickname alice becomes alice, then @, then that
            // server name.
            actualFullJid = resource + "@" + AppConfig.getInstance().getStringById(R.string.xmpp_server);
         }
         
         // Build object
         this.timestamp = extractTimestamp(stanza);
         this.body = stanza.getBody();
         // The stanza id is stored in messageId, and equals and hashCode use it together with index.
         this.messageId = stanza.getStanzaId();
         this.roomJid = contactJid;
         this.resource = resource;
         // Parsed messages start unread and already acknowledged, so isSent is true for them.
         this.readStatus = MessageRead.UNREAD;
         this.fullJid = actualFullJid;
         this.itemType = GroupMessageStore.MessageType.MESSAGE;
         this.deliveryState = MessageState.ACKNOWLEDGED;
         
         // Attachment
         if (stanza.getExtension("jabber:x:oob") != null)
         {
            OutOfBandData oob = (OutOfBandData) stanza.getExtension("jabber:x:oob");
            // buildAttachment may return null, which triggers the text fallback below.
            this.attachment = buildAttachment(this, oob);
            
            // Fall back to the url as text if no attachment was built.
            if (this.attachment == null)
            {
               // For example, description Photo with url U gives the body Photo U; with no
               // description the body is just U.
               this.body = ValueChecks.hasText(oob.description) ? oob.description + " " + oob.url : oob.url;
            }
         }   
         return this;
      }
      return null;
   }
   
   @Override
   public final int hashCode()
   {
      // Must stay consistent with equals, so only index and messageId may be used here.
      int hash = 31;      
      // Example: index 2 with a null messageId gives (31 + 2) * 31 = 1023.
      hash = hash + index;
      hash = hash * 31 + (this.messageId == null ? 0 : messageId.hashCode());
      return hash;
   }
   
   @Override
   public final boolean equals(Object object)
   {
      if (this == object)
      {
         return true;
      }
      if (object == null)
      {
         return false;
      }
      if (!(object instanceof ChatMessage2))
      {
         return false;
      }
      
      ChatMessage2 item = (ChatMessage2) object;
      // Messages with different index values are never equal, even when they share a stanza id.
      if (index != item.index)
      {
         return false;
      }
      // Two null messageIds count as equal, so such messages are then told apart by index alone.
      if (this.messageId == null)
      {
         if (item.messageId != null)
         {
            return false;
         }
      }
      else if (!messageId.equals(item.messageId))
      {
         return false;
      }
      return true;
   }
   
   /**
    * Returns true for a room message with text and no attachment, or one whose attachment is a geo
    * location, image, audio or video. A geo place, a contact or an unknown attachment gives false,
    * as does a missing room jid.
    */
   private boolean isAcknowledged()
   {
      // Verification
      if (ValueChecks.isEmptyText(this.roomJid))
      {
         return false;
      }
      if ((this.attachment == null) && (ValueChecks.isEmptyText(this.body)))
      {
         return false;
      }
      
      if (this.attachment == null)
      {
         return true;
      }
      return (this.attachment.isGeoLocation()) || (this.attachment.isImage()) || (this.attachment.isAudio()) || (this.attachment.isVideo());
   }
}
