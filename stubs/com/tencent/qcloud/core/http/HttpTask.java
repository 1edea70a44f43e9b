// Stand-in for the HTTP foundation library (the maker's library is not used here): one request run
// on the client's workers, with its result and progress listeners.
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpTask<T> {
    private final HttpRequest<T> request;
    private final QCloudCredentialProvider credentialProvider;
    private final QCloudHttpClient client;
    private final List<QCloudResultListener<HttpResult<T>>> resultListeners = new CopyOnWriteArrayList<>();
    private final List<QCloudProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    /** Where listeners hear; null for the worker thread. */
    private volatile Executor observer;
    private volatile boolean executed;
    private volatile boolean cancelled;
    private volatile Call call;
    private boolean completed;
    private HttpResult<T> result;
    private QCloudClientException exception;

    HttpTask(HttpRequest<T> request, QCloudCredentialProvider credentialProvider, QCloudHttpClient client) {
        this.request = request;
        this.credentialProvider = credentialProvider;
        this.client = client;
    }

    /** Starts the task on the client's workers. */
    public HttpTask<T> schedule() {
        client.execute(this::run);
        return this;
    }

    public HttpTask<T> observeOn(Executor executor) {
        this.observer = executor;
        return this;
    }

    /** Stops the request; unless it has already finished, it ends in onFailure. */
    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /** The task has started. */
    public boolean isExecuted() {
        return executed;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public synchronized boolean isSuccessful() {
        return result != null && result.isSuccessful();
    }

    public synchronized HttpResult<T> getResult() {
        return result;
    }

    public synchronized QCloudClientException getException() {
        return exception;
    }

    /** Each listener hears the outcome once, also one added after the task has finished. */
    public HttpTask<T> addResultListener(QCloudResultListener<HttpResult<T>> listener) {
        synchronized (this) {
            resultListeners.add(listener);
            if (!completed) {
                return this;
            }
        }
        deliver(listener);
        return this;
    }

    public HttpTask<T> addResultListeners(List<QCloudResultListener<HttpResult<T>>> listeners) {
        for (QCloudResultListener<HttpResult<T>> listener : listeners) {
            addResultListener(listener);
        }
        return this;
    }

    public List<QCloudResultListener<HttpResult<T>>> getAllResultListeners() {
        return new ArrayList<>(resultListeners);
    }

    public void removeResultListener(QCloudResultListener<HttpResult<T>> listener) {
        resultListeners.remove(listener);
    }

    public HttpTask<T> addProgressListener(QCloudProgressListener listener) {
        progressListeners.add(listener);
        return this;
    }

    public List<QCloudProgressListener> getAllProgressListeners() {
        return new ArrayList<>(progressListeners);
    }

    public void removeProgressListener(QCloudProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void removeAllListeners() {
        resultListeners.clear();
        progressListeners.clear();
    }

    /**
     * Sends the request in the calling thread, signed when there are a credential provider and a
     * signer, and returns the answer; it throws when no answer came.
     */
    public HttpResult<T> execute() throws QCloudClientException {
        if (cancelled) {
            throw new QCloudClientException("cancelled");
        }
        HttpUrl url = client.target(request.url);
        Request.Builder builder = new Request.Builder().url(url).headers(request.headers).tag(request.tag)
                .method(request.method, request.body == null ? null : request.body.toRequestBody(this::onProgress));
        if (credentialProvider != null && request.signSourceProvider != null) {
            request.signSourceProvider.sign(builder, request.method, url.encodedPath(), credentialProvider.getCredentials());
        }
        call = client.newCall(builder.build());
        if (cancelled) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            client.log(request, response.code());
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                return new HttpResult<>(request, response.code(), response.headers(), null, body.string());
            }
            @SuppressWarnings("unchecked")
            T content = request.converter != null ? request.converter.convert(body, this::onProgress) : (T) body.string();
            return new HttpResult<>(request, response.code(), response.headers(), content, null);
        } catch (IOException e) {
            throw new QCloudClientException(e);
        }
    }

    private void run() {
        executed = true;
        HttpResult<T> answer = null;
        QCloudClientException failure = null;
        try {
            answer = execute();
        } catch (QCloudClientException e) {
            failure = e;
        }
        List<QCloudResultListener<HttpResult<T>>> listeners;
        synchronized (this) {
            result = answer;
            exception = failure;
            completed = true;
            listeners = getAllResultListeners();
        }
        for (QCloudResultListener<HttpResult<T>> listener : listeners) {
            deliver(listener);
        }
    }

    private void deliver(QCloudResultListener<HttpResult<T>> listener) {
        observe(() -> {
            if (!resultListeners.contains(listener)) {
                return;
            }
            if (getException() != null) {
                listener.onFailure(getException(), null);
            } else {
                listener.onSuccess(getResult());
            }
        });
    }

    private void onProgress(long complete, long target) {
        observe(() -> {
            for (QCloudProgressListener listener : progressListeners) {
                listener.onProgress(complete, target);
            }
        });
    }

    private void observe(Runnable command) {
        Executor executor = observer;
        if (executor != null) {
            executor.execute(command);
        } else {
            command.run();
        }
    }
}
