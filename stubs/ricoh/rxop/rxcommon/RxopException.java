// Stand-in for the RXOP SDK's device error, written from this project's callers.
package ricoh.rxop.rxcommon;

/** A device call that failed. */
public class RxopException extends Exception {

    private final StatusCode _statusCode;

    /** Constructor. */
    public RxopException(StatusCode statusCode, String message) {
        super(statusCode + ": " + message);
        _statusCode = statusCode;
    }

    /** @return Why the call failed. */
    public StatusCode getStatusCode() {
        return _statusCode;
    }
}
