// Stand-in for the HTTP foundation library (the maker's library is not used here): a request to
// the service, built with its headers, body, response converter and signer.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;

public class QCloudHttpRequest<T> extends HttpRequest<T> {

    private QCloudHttpRequest(Builder<T> builder, URL url) {
        super(builder.method, url, builder.headers.build(), builder.body, builder.converter,
                builder.tag, builder.signSourceProvider);
    }

    public static class Builder<T> {
        private String scheme = "https";
        private String host;
        private String path = "/";
        private String method = "GET";
        private final Map<String, String> queries = new LinkedHashMap<>();
        private final Headers.Builder headers = new Headers.Builder();
        private RequestBodySerializer body;
        private ResponseBodyConverter<T> converter;
        private Object tag;
        private COSXmlSignSourceProvider signSourceProvider;

        public Builder<T> scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        /** A host name, with ":port" when it is not the scheme's default. */
        public Builder<T> host(String host) {
            this.host = host;
            return this;
        }

        public Builder<T> path(String path) {
            this.path = path;
            return this;
        }

        public Builder<T> method(String method) {
            this.method = method;
            return this;
        }

        /** A null value gives the bare name, as in "?uploads". */
        public Builder<T> query(String name, String value) {
            queries.put(name, value);
            return this;
        }

        public Builder<T> addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public Builder<T> userAgent(String userAgent) {
            headers.set("User-Agent", userAgent);
            return this;
        }

        public Builder<T> tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** The client keeps no cache, so every request goes to the service anyway. */
        public Builder<T> setUseCache(boolean useCache) {
            return this;
        }

        public Builder<T> body(RequestBodySerializer body) {
            this.body = body;
            return this;
        }

        public Builder<T> converter(ResponseBodyConverter<T> converter) {
            this.converter = converter;
            return this;
        }

        /** Signs the request with the client's credential provider, when one is given. */
        public Builder<T> signer(String signerType, COSXmlSignSourceProvider signSourceProvider) {
            this.signSourceProvider = signSourceProvider;
            return this;
        }

        public QCloudHttpRequest<T> build() {
            StringBuilder url = new StringBuilder(scheme).append("://").append(host).append(path);
            try {
                char separator = '?';
                for (Map.Entry<String, String> query : queries.entrySet()) {
                    url.append(separator).append(URLEncoder.encode(query.getKey(), "UTF-8"));
                    if (query.getValue() != null) {
                        url.append('=').append(URLEncoder.encode(query.getValue(), "UTF-8"));
                    }
                    separator = '&';
                }
                return new QCloudHttpRequest<>(this, new URL(url.toString()));
            } catch (UnsupportedEncodingException | MalformedURLException e) {
                throw new IllegalArgumentException(url.toString(), e);
            }
        }
    }
}
