/*
 * Adapts one storage listener, either for results or for progress, to the callbacks of the QCloud
 * HTTP task, turning each callback into a TACStorageTaskSnapshot of the owning task. The listener
 * it does not wrap is null, so each callback checks for null and does nothing for the other kind.
 * TACStorageTask removes listeners by finding the forwarder whose wrapped listener is the same
 * object.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpResult;

/**
 * 上传任务流程Forwarder
 */
class TACStorageTaskResultForwarder<T> implements QCloudResultListener<HttpResult<T>>, QCloudProgressListener{

    private final TACStorageTask storageTask;
    private final StorageResultListener<TACStorageTaskSnapshot> resultListener;
    private final StorageProgressListener<TACStorageTaskSnapshot> progressListener;


    /**
     * Java picks this constructor or the next by the declared type of the listener argument.
     */
    TACStorageTaskResultForwarder(TACStorageTask storageTask, StorageResultListener<TACStorageTaskSnapshot> listener) {
        this.storageTask = storageTask;
        this.resultListener = listener;
        this.progressListener = null;
    }

    TACStorageTaskResultForwarder(TACStorageTask storageTask, StorageProgressListener<TACStorageTaskSnapshot> listener) {
        this.storageTask = storageTask;
        this.resultListener = null;
        this.progressListener = listener;
    }

    StorageResultListener<TACStorageTaskSnapshot> getResultListener(){
        return resultListener;
    }

    StorageProgressListener<TACStorageTaskSnapshot> getProgressListener(){
        return progressListener;
    }

    @Override
    public void onSuccess(HttpResult<T> result) {
        if(resultListener != null) {
            // A response that arrived but is not successful is still reported through onFailure;
            // the snapshot's getError later reads the error from the HTTP task.
            if (result.isSuccessful()) {
                // The object's URL, without the query that some requests carry.
                storageTask.getMetadata().setDownloadUrl(result.request().url().toString().split("\\?")[0]);
                // The download URL is set before the listener runs, so the listener can read it
                // from the snapshot's metadata.
                resultListener.onSuccess(new TACStorageTaskSnapshot(storageTask));
            } else
                resultListener.onFailure(new TACStorageTaskSnapshot(storageTask));
        }
    }

    @Override
    public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
        if(resultListener != null) {
            // Both exceptions are dropped here; the snapshot exposes them through getError, which
            // reads the task's state.
            resultListener.onFailure(new TACStorageTaskSnapshot(storageTask));
        }
    }


    @Override
    public void onProgress(long complete, long target) {
        if(progressListener != null) {
            // Progress snapshots carry the byte counts; result snapshots hold -1 for both.
            progressListener.onProgress(new TACStorageTaskSnapshot(storageTask, complete, target));
        }
    }

}
