// Stand-in for the HTTP foundation library (the maker's library is not used here): runs requests
// over OkHttp on a small pool of worker threads. A request to a host matching a pattern given to
// addVerifiedHost goes to the endpoint in the system property qcloud.endpoint when it is set
// (e.g. http://127.0.0.1:PORT), keeping its Host header.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.logger.QCloudLogger;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class QCloudHttpClient {
    private static QCloudHttpClient defaultClient;

    /**
     * Keeps no idle connection: OkHttp would hand on the connection of a request whose body failed
     * part-way (a file gone while it uploads) to the next request.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS)).build();
    private final ExecutorService workers = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "qcloud-http");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> verifiedHosts = new CopyOnWriteArraySet<>();
    private volatile boolean debuggable;

    private QCloudHttpClient() {}

    public static synchronized QCloudHttpClient getDefault() {
        if (defaultClient == null) {
            defaultClient = new QCloudHttpClient();
        }
        return defaultClient;
    }

    /** A host name, or "*.domain" for every host under domain. */
    public void addVerifiedHost(String hostPattern) {
        verifiedHosts.add(hostPattern);
    }

    /** Logs each request and its status. */
    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    /** An unstarted task for the request, signed with the provider's credentials when it has one. */
    public <T> HttpTask<T> resolveRequest(HttpRequest<T> request, QCloudCredentialProvider credentialProvider) {
        return new HttpTask<>(request, credentialProvider, this);
    }

    void execute(Runnable task) {
        workers.execute(task);
    }

    Call newCall(Request request) {
        return okHttpClient.newCall(request);
    }

    HttpUrl target(URL url) {
        HttpUrl target = HttpUrl.get(url);
        String endpoint = System.getProperty("qcloud.endpoint");
        if (endpoint == null || !isVerified(url.getHost())) {
            return target;
        }
        HttpUrl endpointUrl = HttpUrl.get(endpoint);
        return target.newBuilder().scheme(endpointUrl.scheme()).host(endpointUrl.host()).port(endpointUrl.port()).build();
    }

    void log(HttpRequest<?> request, int status) {
        if (debuggable) {
            QCloudLogger.i("QCloudHttp", request.method + " " + request.url + " -> " + status);
        }
    }

    private boolean isVerified(String host) {
        for (String pattern : verifiedHosts) {
            if (pattern.startsWith("*.") ? host.endsWith(pattern.substring(1)) : host.equals(pattern)) {
                return true;
            }
        }
        return false;
    }
}
