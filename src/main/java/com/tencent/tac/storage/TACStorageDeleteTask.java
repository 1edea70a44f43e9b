/*
 * Deletes the object at the reference's path: the constructor builds one DELETE request, and
 * enqueue hands it to the inherited scheduleRequest.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.http.QCloudHttpRequest;

/**
 * Removes the object at the reference's path with DELETE.
 */
public final class TACStorageDeleteTask extends TACStorageTask<Void> {
    private final QCloudHttpRequest<Void> deleteObjectRequest;

    TACStorageDeleteTask(TACStorageService service, TACStorageReference reference) {
        super(service, reference);
        // Built once in the constructor, so every enqueue call schedules this same request object.
        this.deleteObjectRequest = newRequest()
                .method("DELETE")
                .path(reference.getPath())
                .build();
    }

    @Override
    void enqueue() {
        super.scheduleRequest(deleteObjectRequest);
    }
}
