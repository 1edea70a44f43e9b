package com.tencent.tac.storage;

/**
 * Hears the end of a storage task: success, or failure with the error in the snapshot.
 */
public interface StorageResultListener<T> {

    void onSuccess(T result);

    void onFailure(T result);
}
