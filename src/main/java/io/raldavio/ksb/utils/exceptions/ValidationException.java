package io.raldavio.ksb.utils.exceptions;

/**
 * Checked, so callers must handle or declare it. The format constructor applies String.format to
 * the message and its arguments.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String format, Object... args) {
        super(String.format(format, args));
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }
}
