// Stand-in for the HTTP foundation library (the maker's library is not used here): the service's
// answer to one request.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.common.QCloudServiceException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;

public final class HttpResult<T> {
    private final HttpRequest<T> request;
    private final int code;
    private final Headers headers;
    private final T content;
    /** The body of an answer outside 2xx: an XML Error with Code and Message. */
    private final String errorBody;

    HttpResult(HttpRequest<T> request, int code, Headers headers, T content, String errorBody) {
        this.request = request;
        this.code = code;
        this.headers = headers;
        this.content = content;
        this.errorBody = errorBody;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    /** The converted body, or the body as a String when the request has no converter. */
    public T content() {
        return content;
    }

    /** The very request that was scheduled. */
    public HttpRequest<T> request() {
        return request;
    }

    /** The first value of the header, whatever the case of its name. */
    public String header(String name) {
        return headers.get(name);
    }

    /** The answer outside 2xx as an exception; null for a successful one. */
    public QCloudServiceException asException() {
        return isSuccessful() ? null : new QCloudServiceException(code, element("Code"), element("Message"));
    }

    private String element(String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(errorBody);
        return matcher.find() ? matcher.group(1) : "";
    }
}
