/*
 * Maps named failure reasons to process exit statuses; for example, InvalidArguments.getValue()
 * gives 2.
 */
package mps.client.smartsdk.install;

/**
 * The process exit codes.
 */
public enum ExitCode {
    InvalidArguments(2),
    InvalidCredentials(3);

    private final int _value;

    ExitCode(int value) {
        _value = value;
    }

    /** @return The code that the process exits with. */
    public int getValue() {
        return _value;
    }
}
