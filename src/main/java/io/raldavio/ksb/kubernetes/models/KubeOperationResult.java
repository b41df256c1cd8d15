/*
 * Wraps an operation's outcome: the no-argument and data constructors mark success, and the String
 * constructor marks failure with a message and null data.
 */
package io.raldavio.ksb.kubernetes.models;

public class KubeOperationResult<T> {
    private boolean isSuccess;
    private T data;
    private String errorMessage;

    public KubeOperationResult() {
        isSuccess = true;
    }

    public KubeOperationResult(T data) {
        isSuccess = true;
        this.data = data;
    }

    public KubeOperationResult(String errorMessage) {
        isSuccess = false;
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * The negation of isSuccess, for callers that check failure first.
     */
    public boolean isFailure() {
        return !isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
