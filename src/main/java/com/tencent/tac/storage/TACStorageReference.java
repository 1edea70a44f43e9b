/*
 * Points at one object path inside the bucket of a storage service and starts operations on it.
 * The navigation methods build new references from the Uri and never change this one. Bucket and
 * region come from the service. Each put, download and delete method creates a task, calls enqueue
 * on it and returns it.
 */
package com.tencent.tac.storage;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * 用于表示 Storage Object 的引用
 */
public class TACStorageReference {
    private final TACStorageService storageService;
    private final Uri storageUri;

    TACStorageReference(Uri uri, TACStorageService service) {
        this.storageService = service;
        this.storageUri = uri;
    }

    public TACStorageReference child(String childPath) {
        // The child path is appended as already encoded, so its slashes and escapes are kept as
        // given: "a/b" under "/x" gives "/x/a/b".
        Uri uri = storageUri.buildUpon().appendEncodedPath(childPath).build();
        return new TACStorageReference(uri, storageService);
    }

    public TACStorageReference parent() {
        // Example: "/a/b" gives "/a"; "/a" is cut at index 0 and gives an empty path; a path with
        // no slash gives "/"; "/" or a null path returns null.
        String path = storageUri.getPath();
        if (path != null && !path.equals("/")) {
            int index = path.lastIndexOf('/');
            if (index == -1) {
                path = "/";
            } else {
                path = path.substring(0, index);
            }
            Uri uri = storageUri.buildUpon().path(path).build();
            return new TACStorageReference(uri, storageService);
        }
        return null;
    }

    public TACStorageReference root() {
        Uri uri = storageUri.buildUpon().path("").build();
        return new TACStorageReference(uri, storageService);
    }

    public String getPath() {
        return storageUri.getPath();
    }

    public String getBucket() {
        return storageService.getBucket();
    }

    public String getRegion() {
        return storageService.getRegion();
    }

    public String getName() {
        String path = storageUri.getPath();
        int index;
        // Returns the text after the last slash, or the whole path when it has none: "/a/b.txt"
        // gives "b.txt", and "/a/" gives "".
        return ((index = path.lastIndexOf('/')) != -1) ? path.substring(index + 1) : path;
    }

    public TACStorageUploadTask putData(byte[] data, TACStorageMetadata metadata) {
        TACStorageUploadTask task = new TACStorageUploadTask(storageService, this, metadata, data);
        task.enqueue();
        return task;
    }

    public TACStorageUploadTask putFile(Uri uri, TACStorageMetadata metadata) {
        // Only the Uri's path is used, so it is read as a local file path; a missing file throws
        // before any task is created.
        File file = new File(uri.getPath());
        if (!file.exists()) {
            throw new IllegalArgumentException("file not exists : " + uri);
        }

        // 5MB 以下的文件直接上传，否则分片上传
        TACStorageUploadTask task;
        // 5,242,880 bytes is 5 MiB; a file of exactly that size already goes through the multipart
        // task.
        if (file.length() < 5242880L) {
            task = new TACStorageUploadTask(storageService, this, metadata, file);
        } else {
            task = new TACStorageMultiPartUploadTask(storageService, this, metadata, file);
        }

        task.enqueue();
        return task;
    }

    public TACStorageUploadTask putStream(InputStream stream, TACStorageMetadata metadata) {
        TACStorageUploadTask task = new TACStorageUploadTask(storageService, this, metadata, storageService.getAppContext(), stream);
        task.enqueue();
        return task;
    }

    public TACStorageDownloadTask downloadToFile(Uri uri) {
        TACStorageDownloadTask task = new TACStorageDownloadTask(storageService, this, uri);
        task.enqueue();
        return task;
    }

    public TACStorageDeleteTask delete() {
        TACStorageDeleteTask task = new TACStorageDeleteTask(storageService, this);
        task.enqueue();
        return task;
    }
}
