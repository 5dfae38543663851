package unnamed;

public final class TimedEntry extends ReflectiveToString 
{
   /**
    * Key and value pair with a timestamp. Nothing in this class checks or uses the timestamp.
    */
   public String key;
   public String value;
   public long timestamp;
}
