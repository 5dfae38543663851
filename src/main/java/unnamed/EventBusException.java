/*
 * Unchecked exception whose constructors pass a message, a cause, or both straight to
 * RuntimeException, so callers need no throws clause.
 */
package unnamed;

public final class EventBusException extends RuntimeException {

    private static final long serialVersionUID = -2912559384646531479L;

    public EventBusException(String detailMessage) {
        super(detailMessage);
    }

    private EventBusException(Throwable throwable) {
        super(throwable);
    }

    public EventBusException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
