// Stand-in for the RXOP SDK's status codes, written from this project's callers.
package ricoh.rxop.rxcommon;

/** Why a device call failed. */
public enum StatusCode {
    AUTHENTICATION_EXCEPTION,
    DEVICE_EXCEPTION
}
