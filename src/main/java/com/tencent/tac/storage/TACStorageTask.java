package com.tencent.tac.storage;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.util.List;

/**
 * Base class for long running storage operations (upload, download, etc).
 *
 * <p>A task can be monitored for events like completion or failure.
 */
public abstract class TACStorageTask<T> {

    static final String X_WWW_FORM_URLENCODE = "application/x-www-form-urlencoded";
    private final TACStorageReference reference;
    private final TACStorageService service;
    private final TACStorageMetadata metadata;
    /**
     * Null until scheduleRequest or resolveRequest runs. cancel and the listener methods
     * dereference it, so they need the task to be scheduled first.
     */
    private HttpTask<T> httpTask;
    protected TACStorageTask(TACStorageService service, TACStorageReference reference) {
        this.reference = reference;
        this.service = service;
        // The base class always holds an empty metadata instance. TACStorageUploadTask overrides
        // getMetadata to return the caller's metadata instead.
        this.metadata = new TACStorageMetadata.Builder().build();
    }

    /**
     * Get the storage reference.
     */
    public TACStorageReference getReference() {
        return this.reference;
    }

    /**
     * Get the storage instance responsible for the operation.
     */
    public TACStorageService getService() {
        return service;
    }

    /**
     * Get {@link TACStorageMetadata} associated with this task
     */
    public TACStorageMetadata getMetadata() {
        return this.metadata;
    }


    /**
     * Attempts to cancel the operation.
     */
    public void cancel() {
        httpTask.cancel();
    }

    /**
     * Register a listener that is called when the operation
     * succeeds or fails. Can be called multiple times
     * to add multiple listeners.
     *
     */
    public TACStorageTask<T> addResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        this.httpTask.addResultListener(new TACStorageTaskResultForwarder<>(this, listener));
        return this;
    }

    /**
     * Remove a listener that is called on operation completion.
     */
    public TACStorageTask<T> removeResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        // Listeners are matched by identity against the listener wrapped in each forwarder. Only
        // the first match is removed, so a listener added twice needs two calls.
        List<QCloudResultListener<HttpResult<T>>> resultListeners = this.httpTask.getAllResultListeners();
        for (QCloudResultListener<HttpResult<T>> resultListener : resultListeners) {
            // The cast requires that every result listener on httpTask was added through
            // addResultListener.
            if(((TACStorageTaskResultForwarder) resultListener).getResultListener() == listener) {
                httpTask.removeResultListener(resultListener);
                break;
            }
        }
        return this;
    }

    public void removeAllListeners() {
        httpTask.removeAllListeners();
    }

    /**
     * Register a listener that occurs when updates or changes occur to the upload progress.
     */
    public TACStorageTask<T> addUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        httpTask.addProgressListener(new TACStorageTaskResultForwarder<>(this, listener));
        return this;
    }

    /**
     * Remove the listener that is called on updates to upload progress.
     */
    public TACStorageTask<T> removeUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        // The cast requires that every progress listener on httpTask was added through
        // addUploadListener. Only the first match is removed.
        List<QCloudProgressListener>  progressListeners = this.httpTask.getAllProgressListeners();
        for (QCloudProgressListener progressListener : progressListeners) {
            if(((TACStorageTaskResultForwarder) progressListener).getProgressListener() == listener) {
                httpTask.removeProgressListener(progressListener);
                break;
            }
        }
        return this;
    }

    abstract void enqueue();

    /**
     * Schedules the request for execution.
     * @param httpRequest
     */
    void scheduleRequest(QCloudHttpRequest<T> httpRequest) {
        resolveRequest(httpRequest);
        //Ensure callback on main thread, set before the task starts so that no early progress is lost
        this.httpTask.observeOn(TaskExecutors.UI_THREAD_EXECUTOR).schedule();
    }

    /**
     * 准备请求使其能够调用
     * @param httpRequest
     */
    void resolveRequest(QCloudHttpRequest<T> httpRequest) {
        // Unlike scheduleRequest, this does not move callbacks to the UI thread executor.
        this.httpTask= getService().resolveRequest(httpRequest);
    }

    HttpTask<T> getHttpTask(){
        return httpTask;
    }

    /**
     * Both builders set the same scheme, tag, user agent, cache setting, Host header and signer,
     * so keep the two in step.
     */
    QCloudHttpRequest.Builder<T> newRequest() {

        String host = getHost();

        return new QCloudHttpRequest.Builder<T>()
                .scheme("https")
                .host(host)
                .tag("tac-storage")
                .userAgent("tac-storage-0.8.0")
                .setUseCache(false)
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider(600L));
    }

    <TType> QCloudHttpRequest.Builder<TType> newRequest(Class<TType> clazz) {

        String host = getHost();

        return new QCloudHttpRequest.Builder<TType>()
                .scheme("https")
                .host(host)
                .tag("tac-storage")
                .userAgent("tac-storage-0.8.0")
                .setUseCache(false)
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider(600L));
    }

    private String getHost() {
        String bucket = service.getBucket();
        String appId = service.getAppId();
        String region = service.getRegion();
        String domain = "myqcloud.com";
        // Example: bucket "photos" with appId "125" gives
        // "photos-125.cos.ap-guangzhou.myqcloud.com". A bucket already named "photos-125" is used
        // unchanged.
        if (!bucket.endsWith("-" + appId)) {
            //url中使用bucket时需包含appid,拼接后缀
            bucket += "-" + appId;
        }

        return bucket + ".cos." + region+ "." + domain;
    }

}
