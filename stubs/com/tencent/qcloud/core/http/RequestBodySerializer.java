// Stand-in for the HTTP foundation library (the maker's library is not used here): a request body
// from bytes, a string, a file or part of one, or a stream, reporting progress while it is sent.
package com.tencent.qcloud.core.http;

import android.content.Context;

import com.tencent.qcloud.core.common.QCloudProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class RequestBodySerializer {
    private final String contentType;
    /** -1 for a stream, sent as it is read. */
    private final long length;
    private final Source source;

    private interface Source {
        InputStream open() throws IOException;
    }

    private RequestBodySerializer(String contentType, long length, Source source) {
        this.contentType = contentType;
        this.length = length;
        this.source = source;
    }

    public static RequestBodySerializer bytes(String contentType, byte[] data) {
        return new RequestBodySerializer(contentType, data.length, () -> new ByteArrayInputStream(data));
    }

    public static RequestBodySerializer string(String contentType, String content) {
        return bytes(contentType, content.getBytes(StandardCharsets.UTF_8));
    }

    public static RequestBodySerializer file(String contentType, File file) {
        return file(contentType, file, 0, file.length());
    }

    /** At most max bytes of the file, from offset on. */
    public static RequestBodySerializer file(String contentType, File file, long offset, long max) {
        return new RequestBodySerializer(contentType, Math.max(0, Math.min(max, file.length() - offset)), () -> {
            FileInputStream in = new FileInputStream(file);
            in.getChannel().position(offset);
            return in;
        });
    }

    /** The stream is read once, while the request is sent; the context is not needed for that. */
    public static RequestBodySerializer stream(String contentType, Context context, InputStream inputStream) {
        return new RequestBodySerializer(contentType, -1, () -> inputStream);
    }

    RequestBody toRequestBody(QCloudProgressListener progress) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public boolean isOneShot() {
                return length < 0;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = source.open()) {
                    copy(in, sink.outputStream(), length, progress);
                }
            }
        };
    }

    /** Copies up to length bytes (all, when length is -1), reporting the bytes copied so far. */
    static void copy(InputStream in, OutputStream out, long length, QCloudProgressListener progress) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int read;
        while ((length < 0 || copied < length)
                && (read = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length - copied))) != -1) {
            out.write(buffer, 0, read);
            copied += read;
            progress.onProgress(copied, length);
        }
    }
}
