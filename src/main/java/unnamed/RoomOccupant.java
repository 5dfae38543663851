/*
 * Describes one participant of a chat room: nickname, real jid, status text, Smack role and
 * affiliation, and presence. ChatMessage2.parseStanza searches occupants by nickname to find a
 * sender's real jid. getDisplayStatus chooses the text shown for the occupant.
 */
package unnamed;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;

public final class RoomOccupant extends ReflectiveToString 
{
   /* Member Variables */
   public String occupantId;
   /**
    * The key ChatMessage2.parseStanza matches a message's resource against.
    */
   public String nickname;
   public String fullJid;
   public String statusText;
   public MUCRole role;
   public MUCAffiliation affiliation;
   public boolean isOnline;
   public Presence.Type presenceType;
   
   /* Method
    */
   public final String getDisplayStatus()
   {
      // Status text
      String resultValue = this.statusText;
         
      // Strip formatting for non-markup views
      if (AppConfig.getInstance().isEnableDisplayNameFormatting() && AppComponent.isFormatted(resultValue))
      {
         // Formatting is applied only when the setting is on and the status text is formatted.
         resultValue = AppComponent.toDisplayNumber(resultValue);
      }
      
      // Fallback to the display name
      if (ValueChecks.isEmptyText(resultValue))
      {
         // The nickname goes through toDisplayNumber even when formatting is disabled.
         resultValue = AppComponent.toDisplayNumber(this.nickname);
      }
      
      if (ValueChecks.isEmptyText(resultValue))
      {
         // A missing status and nickname give an empty string, so callers never receive null.
         resultValue = "";
      }      
      return resultValue;
   }
   
   /* OBJECT
    */  
   @Override
   public final boolean equals(Object o) 
   {
      if (this == o)
      {
         return true;
      }
      if ((o == null) || (getClass() != o.getClass()))
      {
         return false;
      }

      RoomOccupant that = (RoomOccupant) o;
      // Role, affiliation, isOnline and presenceType are not compared, so an occupant whose
      // presence changes stays equal. hashCode uses the same four fields.
      if (this.occupantId != null ? !this.occupantId.equals(that.occupantId) : that.occupantId != null)
      {
         return false;
      }
      if (this.nickname != null ? !this.nickname.equals(that.nickname) : that.nickname != null)
      {
         return false;
      }
      if (this.fullJid != null ? !this.fullJid.equals(that.fullJid) : that.fullJid != null)
      {
         return false;
      }
      if (this.statusText != null ? !this.statusText.equals(that.statusText) : that.statusText != null)
      {
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() 
   {
      int hash = this.occupantId != null ? this.occupantId.hashCode() : 0;
      hash = 31 * hash + (this.nickname != null ? this.nickname.hashCode() : 0);
      hash = 31 * hash + (this.fullJid != null ? this.fullJid.hashCode() : 0);
      hash = 31 * hash + (this.statusText != null ? this.statusText.hashCode() : 0);
      return hash;
   }
}
