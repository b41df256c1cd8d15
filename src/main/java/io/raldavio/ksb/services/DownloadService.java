package io.raldavio.ksb.services;

import io.raldavio.ksb.utils.exceptions.ValidationException;

import java.net.URI;
import java.net.URL;

public interface DownloadService {
    /**
     * Downloads to the given path and reports progress through the callback when the size is
     * known. Bad input surfaces as ValidationException.
     */
    long downloadFile(String url, String fileDownloadPath, ProgressCallback callback) throws ValidationException;

    String readAsString(String url) throws ValidationException;

    String getLocationHeader(String url) throws ValidationException;

    int getContentLength(String url) throws ValidationException;

    URL toUrl(String value) throws ValidationException;

    URI toUri(String value) throws ValidationException;

    /**
     * Receives the bytes read so far and the total bytes expected.
     */
    interface ProgressCallback {
        void onProgress(long bytesRead, long totalBytes);
    }
}
