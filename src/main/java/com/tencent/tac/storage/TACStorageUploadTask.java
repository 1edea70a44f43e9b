/*
 * Builds a PUT request for one object from a byte array, a file or a stream, and sends it when
 * enqueue is called. Each data constructor first runs the metadata constructor, then keeps an
 * unbuilt request builder with the reference's path and the body. enqueue adds the headers from
 * the metadata to that builder, builds it and hands it to the base class, which creates and
 * schedules the HTTP task. The listener methods go through that HTTP task, so they work only after
 * enqueue has run.
 */
package com.tencent.tac.storage;

import android.content.Context;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.RequestBodySerializer;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Uploads data to Tencent Storage from a byte array, a {@link File} or an {@link InputStream}
 * with a PUT request, adding the headers given by its {@link TACStorageMetadata}.
 */
public class TACStorageUploadTask extends TACStorageTask<Void> {

    /**
     * The same content type is sent for every kind of body, both as the header and for the body
     * serializer.
     */
    static final String TEXT_PLAIN = "text/plain";
    /**
     * Hides the base class's metadata; getMetadata is overridden to return this one, so the
     * download URL the forwarder stores after success lands here.
     */
    private final TACStorageMetadata metadata;
    /**
     * Left unbuilt until enqueue so that the metadata headers can still be added.
     */
    private QCloudHttpRequest.Builder<Void> putObjectRequest;

    /**
     * Initializes storage task
     */
    TACStorageUploadTask(TACStorageService service, TACStorageReference reference, TACStorageMetadata metadata, byte[] data) {

        this(service, reference, metadata);

        putObjectRequest = newRequest()
                .method("PUT")
                .addHeader("Content-Type", TEXT_PLAIN)
                .path(reference.getPath())
                .body(RequestBodySerializer.bytes(TEXT_PLAIN, data));
    }

    /**
     * Initializes storage task
     */
    TACStorageUploadTask(TACStorageService service, TACStorageReference reference, TACStorageMetadata metadata, File uploadFile) {
        this(service, reference, metadata);

        putObjectRequest = newRequest()
                .method("PUT")
                .addHeader("Content-Type", TEXT_PLAIN)
                .path(reference.getPath())
                .body(RequestBodySerializer.file(TEXT_PLAIN, uploadFile));
    }

    /**
     * Initializes storage task
     */
    TACStorageUploadTask(TACStorageService service, TACStorageReference reference, TACStorageMetadata metadata, Context context, InputStream inputStream) {
        this(service, reference, metadata);


        putObjectRequest = newRequest()
                .method("PUT")
                .addHeader("Content-Type", TEXT_PLAIN)
                .path(reference.getPath())
                .body(RequestBodySerializer.stream(TEXT_PLAIN, context, inputStream));
    }

    /**
     * Initializes storage task
     */
    TACStorageUploadTask(TACStorageService service, TACStorageReference reference, TACStorageMetadata metadata) {
        super(service, reference);

        // Null metadata becomes an empty one, so addCustomMetadata can call its getters without
        // checking the object itself.
        if (metadata == null) {
            this.metadata = new TACStorageMetadata.Builder().build();
        } else {
            this.metadata = metadata;
        }
    }

    /**
     * Get {@link TACStorageMetadata} associated with this task
     */
    @Override
    public TACStorageMetadata getMetadata() {
        return metadata;
    }

    /**
     * Adds one header for each metadata field that is not null, leaving out fields that are null.
     */
    void addCustomMetadata(QCloudHttpRequest.Builder httpRequest) {

        if (metadata.getCacheControl() != null) {
            httpRequest.addHeader("Cache-Control", metadata.getCacheControl());
        }

        if (metadata.getContentDisposition() != null) {
            httpRequest.addHeader("Content-Disposition", metadata.getContentDisposition());
        }

        if (metadata.getContentEncoding() != null) {
            httpRequest.addHeader("Content-Encoding", metadata.getContentEncoding());
        }

        if (metadata.getContentLanguage() != null) {
            httpRequest.addHeader("Content-Language", metadata.getContentLanguage());
        }

        if (metadata.getContentMD5() != null) {
            httpRequest.addHeader("Content-MD5", metadata.getContentMD5());
        }

        if (metadata.getExpect() != null) {
            httpRequest.addHeader("Expect", metadata.getExpect());
        }

        if (metadata.getExpires() != null) {
            httpRequest.addHeader("Expires", metadata.getExpires());
        }

        if (metadata.getCustomMetadata() != null) {
            // Each custom name adds one header per value: a name mapped to two values adds two
            // headers with that name, and an empty list adds none.
            for (String name : metadata.getCustomMetadata().keySet()) {
                List<String> values = metadata.getCustomMetadata().get(name);
                for (String value : values) {
                    httpRequest.addHeader(name, value);
                }
            }
        }

    }

    /**
     * Register a listener for upload progress events.
     */
    @Override
    public TACStorageUploadTask addUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        // The cast holds because the base method returns this.
        return (TACStorageUploadTask) super.addUploadListener(listener);
    }

    @Override
    public TACStorageUploadTask addResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageUploadTask) super.addResultListener(listener);
    }

    @Override
    public TACStorageUploadTask removeUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageUploadTask) super.removeUploadListener(listener);
    }

    @Override
    public TACStorageUploadTask removeResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        return (TACStorageUploadTask) super.removeResultListener(listener);
    }

    /**
     * Pausing is not supported yet; does nothing.
     */
    public void pause(){
    }

    /**
     * Resuming is not supported yet; does nothing.
     */
    public void resume(){
    }

    @Override
    void enqueue() {
        // Headers must be added before build, because the request built next is the one that is
        // scheduled.
        addCustomMetadata(putObjectRequest);
        super.scheduleRequest(putObjectRequest.build());
    }

}
