// Stand-in for the HTTP foundation library (the maker's library is not used here): turns a
// successful response body into the request's result.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.common.QCloudProgressListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public abstract class ResponseBodyConverter<T> {

    abstract T convert(ResponseBody body, QCloudProgressListener progress) throws IOException;

    /** Writes the body to the file at filePath, reporting the bytes written. */
    public static ResponseBodyConverter<Void> file(String filePath) {
        return new ResponseBodyConverter<Void>() {
            @Override
            Void convert(ResponseBody body, QCloudProgressListener progress) throws IOException {
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(filePath)) {
                    RequestBodySerializer.copy(in, out, body.contentLength(), progress);
                }
                return null;
            }
        };
    }
}
