// Stand-in for the HTTP foundation library (the maker's library is not used here): one request, as
// built; QCloudHttpRequest.Builder builds it.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;

import java.net.URL;

import okhttp3.Headers;

public class HttpRequest<T> {
    final String method;
    final URL url;
    final Headers headers;
    final RequestBodySerializer body;
    final ResponseBodyConverter<T> converter;
    final Object tag;
    final COSXmlSignSourceProvider signSourceProvider;

    HttpRequest(String method, URL url, Headers headers, RequestBodySerializer body,
                ResponseBodyConverter<T> converter, Object tag, COSXmlSignSourceProvider signSourceProvider) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.converter = converter;
        this.tag = tag;
        this.signSourceProvider = signSourceProvider;
    }

    /** The URL as built, before any endpoint setting moves it. */
    public URL url() {
        return url;
    }
}
