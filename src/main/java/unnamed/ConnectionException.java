package unnamed;

import org.chromium.net.CronetException;

/** A {@link CronetException} carrying a message and a cause. */
public final class ConnectionException extends CronetException {

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
