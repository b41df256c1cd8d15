/*
 * Fetches remote content over URL connections. It streams a file to disk in chunks with progress
 * reports, reads a whole response as text, and reads the Location header or the content length
 * through HEAD requests. downloadFile first asks getContentLength for the size, so a HEAD request
 * goes out before the request that carries the body. URL parsing and I/O failures are rethrown as
 * ValidationException.
 */
package io.raldavio.ksb.services.impl;

import io.raldavio.ksb.services.DownloadService;
import io.raldavio.ksb.utils.exceptions.ValidationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.springframework.stereotype.Component;

@Component(value = "downloadService")
public class DownloadServiceImpl implements DownloadService {

    /**
     * Nominal number of transfers for a file of known size. For example, 1,005 bytes gives chunks
     * of 50, so twenty transfers write 1,000 bytes and a twenty-first writes the last 5.
     */
    public static final long DEFAULT_CHUNK_PARTS = 20L;

    /**
     * Chunk size in bytes (one MiB), used only when the size is unknown.
     */
    public static final long DEFAULT_CHUNK_SIZE = 1024L * 1024L;

    @Override
    public long downloadFile(final String url, final String path, final ProgressCallback callback) throws ValidationException {
        long size = getContentLength(url);
        // at least one byte per chunk, otherwise small files would never advance. An unknown size
        // (-1: no Content-Length, or over 2 GB) is read in chunks of DEFAULT_CHUNK_SIZE.
        long chunkSize = size < 0 ? DEFAULT_CHUNK_SIZE : Math.max(1L, size / DEFAULT_CHUNK_PARTS);

        URL remote = toUrl(url);
        // The position is both the write offset in the file and the byte count that is returned.
        long position = 0L;

        try (ReadableByteChannel readableByteChannel = Channels.newChannel(remote.openStream())) {
            File file = new File(path);
            // Opening the FileOutputStream creates the file, or empties an existing one, before
            // anything is written.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                FileChannel fileChannel = fileOutputStream.getChannel();
                while (position < size || size < 0) {
                    // transferFrom can return fewer bytes than asked for, so the position moves by
                    // the actual count. It returns 0 once the stream has ended, which stops the loop
                    // when the size is unknown or the body is shorter than announced.
                    long count = fileChannel.transferFrom(readableByteChannel, position, chunkSize);
                    if (count == 0) {
                        break;
                    }
                    position += count;
                    // Progress is reported only for a known, positive size, as bytes written out
                    // of the total. For example, a 5,000,000-byte file reports 250,000 of
                    // 5,000,000 after the first chunk.
                    if (callback != null && size > 0) {
                        callback.onProgress(position, size);
                    }
                }
            }
        } catch (IOException ex) {
            throw new ValidationException(ex);
        }

        return position;
    }

    @Override
    public String readAsString(final String url) throws ValidationException  {
        URL remote;
        try {
            remote = new URL(url);
        } catch (MalformedURLException ex) {
            throw new ValidationException(ex);
        }

        Scanner scanner;
        try {
            scanner = new Scanner(remote.openStream(), StandardCharsets.UTF_8.toString());
        } catch (IOException ex) {
            throw new ValidationException(ex);
        }

        // The delimiter "\\A" matches only at the start of input, so next() returns the whole body
        // as one token, and an empty body yields "".
        scanner.useDelimiter("\\A");
        String result = scanner.hasNext() ? scanner.next() : "";
        scanner.close();

        return result;
    }

    @Override
    public String getLocationHeader(final String url) throws ValidationException {
        URL remote = toUrl(url);

        String location = null;
        try {
            // With redirects off for this connection only, a redirect response is returned as is,
            // so its Location header can be read here.
            HttpURLConnection connection = (HttpURLConnection) remote.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");

            Map<String, List<String>> headers = connection.getHeaderFields();
            // The status line appears in the header map under a null key, which is skipped. Header
            // names are matched case-insensitively and the first value is taken; if no Location
            // header is present, null is returned.
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry == null || entry.getKey() == null) {
                    continue;
                }

                String header = entry.getKey();
                if (header.equalsIgnoreCase("location") && entry.getValue() != null) {
                    List<String> value = entry.getValue();
                    if (!value.isEmpty()) {
                        location = value.get(0);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            throw new ValidationException(ex);
        }

        return location;
    }

    @Override
    public int getContentLength(final String url) throws ValidationException {
        URL remote = toUrl(url);

        try {
            HttpURLConnection connection = (HttpURLConnection) remote.openConnection();
            // The size is the redirect target's, as downloadFile follows redirects too.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("HEAD");
            // Returns -1 when the response has no Content-Length, which downloadFile treats as an
            // unknown size.
            return connection.getContentLength();
        } catch (Exception ex) {
            throw new ValidationException(ex);
        }
    }

    @Override
    public URL toUrl(final String url) throws ValidationException {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new ValidationException(ex);
        }
    }

    @Override
    public URI toUri(final String url) throws ValidationException {
        // Any exception, including a syntax error or a null argument, is wrapped as
        // ValidationException.
        try {
            return new URI(url);
        } catch (Exception ex) {
            throw new ValidationException(ex);
        }
    }

}
