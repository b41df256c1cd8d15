/*
 * Unchecked plugin exception, so callers need not declare it; every constructor forwards its
 * arguments unchanged to the matching RuntimeException constructor, including suppression and
 * stack-trace control.
 */
package io.raldavio.ksb.utils.exceptions;

public class KubernetesPluginException extends RuntimeException {

    public KubernetesPluginException() { }

    public KubernetesPluginException(String message) {
        super(message);
    }

    public KubernetesPluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public KubernetesPluginException(Throwable cause) {
        super(cause);
    }

    protected KubernetesPluginException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
