package io.raldavio.ksb.utils.exceptions;

/**
 * Checked wrapper for a failure to read or write serialized data.
 */
public class SerializationException extends Exception {

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
