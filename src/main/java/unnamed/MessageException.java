/*
 * Checked exception holding only the description passed in. The superclass constructor gets none,
 * so the overridden getMessage returns this field instead.
 */
package unnamed;

public final class MessageException extends Exception
{
    private static final long serialVersionUID = -5428816786977165079L;
    private final String message;

    public MessageException(String description)
    {
        this.message = description;
    }

    @Override
    public String getMessage()
    {
        return this.message;
    }
}
