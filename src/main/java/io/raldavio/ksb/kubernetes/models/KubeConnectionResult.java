/*
 * Reports whether a connection check succeeded: ok() gives a connected result with a null error,
 * and error(message) gives a disconnected result that carries the message.
 */
package io.raldavio.ksb.kubernetes.models;

public class KubeConnectionResult {
    private boolean isConnected;
    private String error;

    public static KubeConnectionResult ok() {
        return new KubeConnectionResult(true, null);
    }

    public static KubeConnectionResult error(String message) {
        return new KubeConnectionResult(false, message);
    }

    public KubeConnectionResult(boolean isConnected, String error) {
        this.isConnected = isConnected;
        this.error = error;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Null for results made by ok().
     */
    public String getError() {
        return error;
    }
}
