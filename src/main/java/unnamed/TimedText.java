/*
 * Plain holder that pairs a text with a long timestamp and has no methods of its own.
 */
package unnamed;

@SuppressWarnings("unused")
public final class TimedText extends ReflectiveToString
{
    public String text;
    public long timestamp;
}
