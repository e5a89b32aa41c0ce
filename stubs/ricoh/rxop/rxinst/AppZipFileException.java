// Stand-in for the RXOP SDK's app zip error, written from this project's callers.
package ricoh.rxop.rxinst;

/** A file that is no readable app zip. */
public class AppZipFileException extends Exception {

    AppZipFileException(String message) {
        super(message);
    }
}
