package unnamed;

public final class TimedEntry extends ReflectiveToString 
{
   /**
    * A room's description and jid, with a timestamp. Nothing in this class checks or uses the
    * timestamp.
    */
   public String description;
   public String roomJid;
   public long timestamp;
}
