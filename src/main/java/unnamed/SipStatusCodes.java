package unnamed;

/**
 * SIP status codes (see SIP/2.0 specification).
 */
public final class SipStatusCodes {

    /**
     * The server did not understand a protocol extension required by the request.
     */
    public static final int BAD_EXTENSION = 420;

    /**
     * The server needs an extension that the request does not list as supported.
     */
    public static final int EXTENSION_REQUIRED = 421;

    /**
     * The SIP Timer/Session Expires value is not acceptable.
     */
    public static final int SESSION_INTERVAL_TOO_SMALL = 422;

    /**
     * The expiration time of the requested resource is too short.
     */
    public static final int INTERVAL_TOO_BRIEF = 423;

    /**
     * The callee currently is unavailable but might be available at another time.
     */
    public static final int TEMPORARILY_UNAVAILABLE = 480;

    /**
     * The server received a request that does not match any dialog or transaction.
     */
    public static final int CALL_DOES_NOT_EXIST = 481;

    /**
     * The server has detected a loop.
     */
    public static final int LOOP_DETECTED = 482;

    /**
     * Used by a server to indicate that too many hops have been encountered on the way to the requested user.
     */
    public static final int TOO_MANY_HOPS = 483;

    /**
     * The server received a Request-URI that was incomplete.
     */
    public static final int ADDRESS_INCOMPLETE = 484;

    /**
     * The Request-URI was ambiguous.
     * @see SipStatusCodes#ADDRESS_INCOMPLETE
     */
    public static final int AMBIGUOUS = 485;

    /**
     * This status is returned when the callee is available but currently does not want to receive the call.
     * @see SipStatusCodes#BUSY_EVERYWHERE
     */
    public static final int BUSY_HERE = 486;

    /**
     * The request was terminated by a BYE or CANCEL request.
     */
    public static final int REQUEST_TERMINATED = 487;

    /**
     * Sent when the client cannot transmit or receive a media (such as codec of SDP)
     */
    public static final int NOT_ACCEPTABLE_HERE = 488;

    /**
     * The SIP event wasn't recognized.
     */
    public static final int BAD_EVENT = 489;

    /**
     * 490 sits inside the 4xx request-failure range.
     */
    public static final int REQUEST_UPDATED = 490;

    /**
     * Request pending, only valid in responses to a SIP reINVITE request
     * most commonly occurs when both parties initiate a reINVITE session at the same moment ("glare condition").
     */
    public static final int REQUEST_PENDING = 491;

    /**
     * The request could not be decrypted, for example because no matching decryption key was found.
     */
    public static final int UNDECIPHERABLE = 493;

    /**
     * Something went wrong.
     */
    public static final int INTERNAL_SERVER_ERROR = 500;

    /**
     * The SIP method is not implemented.
     */
    public static final int NOT_IMPLEMENTED = 501;

    /**
     * The proxy failed while performing its function.
     */
    public static final int BAD_GATEWAY = 502;

    /**
     * The server is temporarily unavailable.
     */
    public static final int SERVICE_UNAVAILABLE = 503;

    /**
     * Server Time-out: the server did not receive a timely response from another server it
     * contacted.
     */
    public static final int SERVER_TIME_OUT = 504;

    /**
     * The SIP version is not supported by the server.
     */
    public static final int VERSION_NOT_SUPPORTED = 505;

    /**
     * The request is larger than the server is willing or capable of processing.
     */
    public static final int MESSAGE_TOO_LARGE = 513;

    /**
     * The server could not meet the preconditions of the session.
     */
    public static final int PRECONDITION_FAILURE = 580;

    /**
     * The callee is busy everywhere.
     * @see SipStatusCodes#BUSY_HERE
     */
    public static final int BUSY_EVERYWHERE = 600;

    /**
     * Server has received the request and is contacting the end point.
     */
    public static final int STATUS_TRYING = 100;

    /**
     * The callee does not want to take the call.
     */
    public static final int DECLINE = 603;

    /**
     * The user does not exist anywhere; redirection is useless.
     */
    public static final int DOES_NOT_EXIST_ANYWHERE = 604;

    /**
     * The callee has no acceptable media types or codecs.
     */
    public static final int NOT_ACCEPTABLE_ANYWHERE = 606;


    // --- 1xx: Provisional 1xx -> intermediate responses indicating progress but no confirmation.

    /**
     * Ringing, the request was received and the UAC is being alerted of this call attempt.
     * @see SipStatusCodes#SESSION_PROGRESS
     */
    public static final int RINGING = 180;


    /**
     * Call Is Being Forwarded, a provisional 1xx response. Grouped with the 1xx constants here,
     * since the constants are not declared in numeric order.
     */
    public static final int CALL_FORWARDED = 181;
    /**
     * Call queued
     */
    public static final int QUEUED = 182;

    /**
     * Information about the progress of the call.
     */
    public static final int SESSION_PROGRESS = 183;

    // --- 2xx: Success

    public static final int OK = 200;


    /**
     * A 2xx success response in which the request was accepted but may not yet be processed.
     */
    public static final int ACCEPTED = 202;


    // --- 3xx: Redirection — further action needs to be taken in order to complete the request.

    /**
     * The address resolved to one of several options for the user or client to choose between, which are listed in the message-body.
     */
    public static final int MULTIPLE_CHOICES = 300;

    /**
     * The original Request-URI is no longer valid, the new address is given in the Contact header field, and the client should update any records of the original Request-URI with the new value.
     */
    public static final int MOVED_PERMANENTLY = 301;

    /** The client should try at the address in the Contact field. */
    public static final int MOVED_TEMPORARILY = 302;

    /** The Contact field details a proxy that must be used to access the requested destination. */
    public static final int USE_PROXY = 305;


    /**
     * The call failed, but alternatives are detailed in the message-body.
     */
    public static final int ALTERNATIVE_SERVICE = 380;


    // --- 4xx: Request Failure

    /** The request contains bad syntax. */
    public static final int BAD_REQUEST = 400;

    /**
     * Authentication is needed and has not been provided.
     * @see SipStatusCodes#PROXY_AUTHENTICATION_REQUIRED
     */
    public static final int UNAUTHORIZED = 401;

    /**
     * Reserved for future use.
     */
    public static final int PAYMENT_REQUIRED = 402;

    /** The server understood the request, but is refusing to fulfill it. */
    public static final int FORBIDDEN = 403;

    /** The server has definitive information that the user does not exist at the domain specified in the Request-URI. */
    public static final int NOT_FOUND = 404;

    /** The method specified in the Request-Line is not allowed for the address identified by the Request-URI. */
    public static final int METHOD_NOT_ALLOWED = 405;

    /** The resource identified by the request is only capable of generating response entities which have content characteristics not acceptable according to the accept headers sent in the request. */
    public static final int NOT_ACCEPTABLE = 406;

    /**
     * Like UNAUTHORIZED, except that the client must first authenticate with a proxy.
     */
    public static final int PROXY_AUTHENTICATION_REQUIRED = 407;

    /** The server could not produce a response in time. */
    public static final int REQUEST_TIMEOUT = 408;

    /**
     * The callee's endpoint is no longer available at the server and no forwarding address is known.
     */
    public static final int GONE = 410;

    /** The server is refusing to process a request because the request entity-body is larger than the server is willing or able to process. */
    public static final int REQUEST_ENTITY_TOO_LARGE = 413;

    /** The server is refusing to service the request because the Request-URI is longer than the server is willing to interpret. */
    public static final int REQUEST_URI_TOO_LONG = 414;

    /** The server is refusing to service the request because the message-body of the request is in a format not supported by the server for the requested method. */
    public static final int UNSUPPORTED_MEDIA_TYPE = 415;

    /** The server cannot process the request because the scheme of the URI in the Request-URI is unknown to the server. */
    public static final int UNSUPPORTED_URI_SCHEME = 416;
}
