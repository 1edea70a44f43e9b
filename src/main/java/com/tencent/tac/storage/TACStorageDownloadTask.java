/*
 * Downloads the object a reference points to into a local file. The constructor builds one GET
 * request whose response converter writes the body to the file's path. enqueue passes that request
 * to the base task's scheduling. The listener methods forward to the base class and return this
 * task type so calls can be chained.
 */
package com.tencent.tac.storage;

import android.net.Uri;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.ResponseBodyConverter;

public final class TACStorageDownloadTask extends TACStorageTask<Void>{
    private final QCloudHttpRequest<Void> getObjectRequest;

    TACStorageDownloadTask(TACStorageService service, TACStorageReference reference, Uri fileUri) {
        super(service, reference);
        // The request is built once here and reused by enqueue, so the target file path is fixed
        // when the task is created.
        this.getObjectRequest = newRequest()
                .method("GET")
                .addHeader("Content-Type", X_WWW_FORM_URLENCODE)
                .path(reference.getPath())
                .converter(ResponseBodyConverter.file(fileUri.getPath()))
                .build();
    }

    @Override
    void enqueue() {
        super.scheduleRequest(getObjectRequest);
    }

    @Override
    public TACStorageDownloadTask addUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageDownloadTask) super.addUploadListener(listener);
    }

    @Override
    public TACStorageDownloadTask addResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageDownloadTask) super.addResultListener(listener);
    }

    @Override
    public TACStorageDownloadTask removeUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageDownloadTask) super.removeUploadListener(listener);
    }

    @Override
    public TACStorageDownloadTask removeResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageDownloadTask) super.removeResultListener(listener);
    }
}
