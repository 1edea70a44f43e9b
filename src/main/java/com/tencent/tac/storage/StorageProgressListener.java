package com.tencent.tac.storage;

/**
 * Hears the bytes a storage task has transferred so far.
 */
public interface StorageProgressListener<T> {

    void onProgress(T progress);
}
