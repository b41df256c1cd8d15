package io.raldavio.ksb.utils.exceptions;

/**
 * Checked, so callers must handle or declare it. The format constructor applies String.format to
 * the message and its arguments.
 */
public class InstanceException extends Exception {

    public InstanceException(String message) {
        super(message);
    }

    public InstanceException(String format, Object... args) {
        super(String.format(format, args));
    }

    public InstanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstanceException(Throwable cause) {
        super(cause);
    }
}
