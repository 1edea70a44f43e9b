package com.tencent.tac.storage;

import com.tencent.qcloud.core.http.HttpTask;

public class TACStorageTaskSnapshot {

    private final TACStorageTask storageTask;
    private final long bytesTransferred;
    private final long totalByteCount;

    TACStorageTaskSnapshot(TACStorageTask storageTask) {
        this.storageTask = storageTask;
        // -1 marks the byte counts as unknown. Only progress snapshots carry real values.
        this.bytesTransferred = -1;
        this.totalByteCount = -1;
    }

    TACStorageTaskSnapshot(TACStorageTask storageTask, long bytesTransferred, long totalByteCount) {
        this.bytesTransferred = bytesTransferred;
        this.totalByteCount = totalByteCount;
        this.storageTask = storageTask;
    }

    public TACStorageTask getTask(){
        return storageTask;
    }
    public TACStorageReference getStorage(){
        return storageTask.getReference();
    }

    public TACStorageMetadata getMetadata(){
        return storageTask.getMetadata();
    }
    public long getBytesTransferred() {
        return bytesTransferred;
    }
    public long getTotalByteCount(){
        return totalByteCount;
    }

    /**
     * Reads the task's state when called, not when the snapshot was taken. A thrown exception
     * takes precedence over an unsuccessful result, and null means no error, or no task or result
     * yet.
     */
    public Exception getError(){
        HttpTask httpTask = storageTask.getHttpTask();

        if (httpTask != null && httpTask.getException() != null) {
            return httpTask.getException();
        }

        if (httpTask != null && httpTask.getResult() != null && !httpTask.isSuccessful()) {
            return httpTask.getResult().asException();
        }

        return null;
    }
}
