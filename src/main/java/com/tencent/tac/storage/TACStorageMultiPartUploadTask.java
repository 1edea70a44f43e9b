/*
 * Uploads a file in numbered 1 MiB parts in three stages. A POST with the uploads query returns
 * XML carrying an upload id, one PUT per part sends each slice with that id, and a POST listing
 * part numbers and ETags joins them; cancel instead sends a DELETE for the id. continueWork picks
 * the next stage from shared state (initTask, uploadId, the shrinking list of pending part
 * requests, completeTask), so pause and resume can stop and restart the sequence. Progress from
 * every part is summed into one counter and, like failures, reported to the listeners held by
 * placeHolderTask.
 */
package com.tencent.tac.storage;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.RequestBodySerializer;
import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.qcloud.core.util.QCloudHttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

final class TACStorageMultiPartUploadTask extends TACStorageUploadTask {
    /**
     * This fixed size sets both the number of parts and each part's byte offset in the file.
     */
    private static final long PART_SIZE = 1024 * 1024; // part size:1MB ,不支持自定义

    private final File uploadFile;
    private String uploadId;
    /**
     * Read once at construction; the part count and every progress report use it, so a later
     * change in file size is not seen.
     */
    private final long totalUploadLength;
    /**
     * Shared by all part progress listeners, each of which adds its own byte deltas to it.
     */
    private AtomicLong bytesTransferred = new AtomicLong(0);
    // 任务可以被cancel，尽管这个Task能保持存活
    private AtomicBoolean isTerminated = new AtomicBoolean(false);
    private HttpTask<String> initTask;
    /**
     * Requests for parts not yet acknowledged. removeUploadedPart takes each one out on success,
     * so an empty list means no part is left to send.
     */
    private List<QCloudHttpRequest<Void>> uploadPartRequests;
    /**
     * Key is the part number, value the ETag the server returned for that part.
     */
    private SparseArray<String> completeUploadRequestETags;
    private List<HttpTask<Void>> uploadTasks;
    private HttpTask<Void> completeTask;

    // 存放所有的通过此Task注册的监听器
    private HttpTask<Void> placeHolderTask;

    TACStorageMultiPartUploadTask(TACStorageService service,
                                  TACStorageReference reference,
                                  TACStorageMetadata metadata,
                                  File uploadFile) {
        super(service, reference, metadata);
        this.uploadFile = uploadFile;
        this.totalUploadLength = uploadFile.length();
    }

    @Override
    public void cancel() {
        // compareAndSet lets only the first cancel act, so later or concurrent calls return at
        // once; resume and pause check the same flag.
        if (!isTerminated.compareAndSet(false, true)) {
            return;
        }
        pauseWork(true);
        // The abort is sent after the part tasks are cancelled and uses the upload id held at this
        // point.
        sendAbortUploadRequest();
    }

    @Override
    public void resume() {
        if (isTerminated.get()) {
            return;
        }
        continueWork();
    }

    @Override
    public void pause() {
        if (isTerminated.get()) {
            return;
        }
        pauseWork(false);
    }

    @Override
    void enqueue() {
        resolveRequest(newRequest().method("GET").build());
        // The caller's listeners are registered on this task; progress, failure and completion
        // notices read them back from it.
        placeHolderTask = getHttpTask();
        continueWork();
    }

    private synchronized void continueWork() {
        // Init is sent when it was never sent, or when a finished init left no upload id, for
        // example when its response carried none.
        if (initTask == null || (initTask.isCompleted() && TextUtils.isEmpty(uploadId))) {
            sendInitRequest();
            return;
        }
        // A non-null empty list means every part was acknowledged, so only the complete request is
        // left; it is not sent again once it has succeeded.
        if (uploadPartRequests != null && uploadPartRequests.size() <= 0) {
            if (completeTask == null || !completeTask.isSuccessful()) {
                sendCompleteUploadRequest();
            }
            return;
        }
        // Otherwise the pending parts are sent again; parts already acknowledged are no longer in
        // the list.
        startUploadParts();
    }

    /**
     * 暂停所有子任务，如果是取消操作(cancelTask为true)，清空所有引用
     * @param cancelTask
     */
    private synchronized void pauseWork(boolean cancelTask) {
        // Clearing the list makes later part successes find nothing to remove in
        // removeUploadedPart, so after cancel no ETag is stored and no complete request is sent.
        if (cancelTask) {
            if (uploadPartRequests != null) {
                uploadPartRequests.clear();
            }
            if (initTask != null) {
                initTask.cancel();
            }
            if (completeTask != null) {
                completeTask.cancel();
            }
        }
        if (uploadTasks == null) {
            return;
        }
        for (HttpTask<Void> task : uploadTasks) {
            // On pause, tasks that have already executed are left alone and only the others are
            // cancelled, without being heard as failed parts. On cancel, every task is cancelled.
            if (!cancelTask && task.isExecuted()) {
                continue;
            }
            task.removeResultListener(mUploadPartListener);
            task.cancel();
        }
    }

    // 每个子 Part 各自记录已上传字节数，汇总后通知所有监听器
    private class UploadPartProgressListener implements QCloudProgressListener {
        /**
         * Last complete value this part reported, so each callback adds only the newly sent bytes.
         */
        private long completeBytes;

        UploadPartProgressListener() {}

        @Override
        public void onProgress(long complete, long target) {
            // Example: a part reporting 300,000 and then 700,000 adds 300,000 and then 400,000 to
            // the shared counter, and listeners receive the summed total against the file length.
            long bytesDelta = complete - completeBytes;
            completeBytes = complete;
            long currentBytes = bytesTransferred.addAndGet(bytesDelta);
            for (QCloudProgressListener progressListener : placeHolderTask.getAllProgressListeners()) {
                progressListener.onProgress(currentBytes, totalUploadLength);
            }
        }
    }

    private QCloudResultListener<HttpResult<String>> mInitListener = new QCloudResultListener<HttpResult<String>>() {
        @Override
        public void onSuccess(HttpResult<String> result) {
            // Parts start only after a successful init that yields a non-empty upload id. A
            // refused init is heard as a failure. Otherwise nothing happens until resume reaches
            // continueWork, which then sends init again.
            if (result.isSuccessful()) {
                parseUploadId(result.content());
                if (TextUtils.isEmpty(uploadId)) {
                    QCloudLogger.i("QCloudStorage", "upload id is null");
                    return;
                }
                startUploadParts();
            } else {
                notifyFailure(null, result.asException());
            }
        }

        @Override
        public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
            notifyFailure(clientException, serviceException);
        }
    };

    private QCloudResultListener<HttpResult<Void>> mUploadPartListener = new QCloudResultListener<HttpResult<Void>>() {
        @Override
        public void onSuccess(HttpResult<Void> result) {
            if (result.isSuccessful()) {
                // The request object identifies which part finished; its URL carries the part
                // number and the Etag header carries the value to store.
                removeUploadedPart((QCloudHttpRequest<Void>) result.request(), result.header("Etag"));
            } else {
                notifyFailure(null, result.asException());
            }
        }

        // The failed part stays pending, so resume sends it again.
        @Override
        public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
            notifyFailure(clientException, serviceException);
        }
    };

    /**
     * Tells the caller's result listeners, still held by placeHolderTask, on the main thread. After
     * cancel, nothing is told.
     */
    private void notifyFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
        if (isTerminated.get()) {
            return;
        }
        for (QCloudResultListener<HttpResult<Void>> listener : placeHolderTask.getAllResultListeners()) {
            TaskExecutors.UI_THREAD_EXECUTOR.execute(() -> listener.onFailure(clientException, serviceException));
        }
    }

    private synchronized void removeUploadedPart(QCloudHttpRequest<Void> request, String eTag) {
        // remove returns false for a part that was already acknowledged (a part sent again after
        // resume, or one that ends after cancel), so its ETag is stored only once and only the
        // last acknowledged part sends the complete request.
        if (uploadPartRequests.remove(request)) {
            Map<String, List<String>> queryMaps = QCloudHttpUtils.getDecodedQueryPair(request.url());
            // Example: a URL with partNumber=3 stores the ETag under key 3.
            int partNumber = Integer.parseInt(queryMaps.get("partNumber").get(0));
            completeUploadRequestETags.put(partNumber, eTag);
            if (uploadPartRequests.size() < 1) {
                // 所有子 Part 上传完成后触发合并请求
                sendCompleteUploadRequest();
            }
        }
    }

    private synchronized void sendInitRequest() {
        // Scheduled through the service and kept in initTask, which continueWork later inspects to
        // decide whether init must be sent again.
        initTask = getService().schedule(initUploadRequest());
        initTask.addResultListener(mInitListener);
    }

    private synchronized void startUploadParts() {
        if (uploadPartRequests == null) {
            // 创建所有子 Part 的上传请求
            int requestCount = (int) Math.ceil(totalUploadLength / (double)PART_SIZE);
            // The requests are created once, with the upload id held at this point, and are reused
            // on every resume.
            uploadPartRequests = new ArrayList<>(requestCount);
            // Capacity is one more than the count because the keys are part numbers starting at 1.
            completeUploadRequestETags = new SparseArray<>(requestCount + 1);
            for (int i = 1; i < requestCount + 1; i++) {
                uploadPartRequests.add(uploadPartRequest(i, uploadId));
            }
        }
        if (uploadPartRequests.size() > 0) {
            // 发起上传 Part 的请求
            if (uploadTasks == null) {
                uploadTasks = new ArrayList<>(uploadPartRequests.size());
            } else {
                // Tasks from an earlier round are dropped from the list, so pauseWork only sees
                // the tasks of this round.
                uploadTasks.clear();
            }

            for (QCloudHttpRequest<Void> uploadPartRequest : uploadPartRequests) {
                // The listeners are added before the part starts, so none of its progress is lost.
                HttpTask<Void> task = getService().resolveRequest(uploadPartRequest);
                task.addResultListener(mUploadPartListener).addProgressListener(new UploadPartProgressListener()).schedule();
                uploadTasks.add(task);
            }
        }

    }

    private synchronized void sendCompleteUploadRequest() {
        // A null request means the XML body could not be built, and then nothing is sent.
        QCloudHttpRequest<Void> request = completeUploadRequest(uploadId);
        if (request == null) {
            return;
        }
        super.scheduleRequest(request);

        // 更新task引用和监听器
        completeTask = getHttpTask();
        // The caller's result listeners are copied from placeHolderTask onto the task returned by
        // getHttpTask, so they hear how the complete request ends.
        completeTask.addResultListeners(placeHolderTask.getAllResultListeners());
    }

    private synchronized void sendAbortUploadRequest() {
        QCloudHttpRequest<Void> request = abortUploadRequest(uploadId);
        super.scheduleRequest(request);
    }

    private QCloudHttpRequest<String> initUploadRequest() {
        QCloudHttpRequest.Builder<String> initRequestBuilder = newRequest(String.class)
                .method("POST")
                .path(getReference().getPath())
                .query("uploads", null)
                .body(RequestBodySerializer.bytes(TEXT_PLAIN, new byte[0]));
        // Custom metadata is applied to this init request only; the part, complete and abort
        // requests are built without it.
        addCustomMetadata(initRequestBuilder);
        return initRequestBuilder.build();
    }

    private QCloudHttpRequest<Void> uploadPartRequest(int partNumber, String uploadId) {
        // Each part reads PART_SIZE bytes starting at (partNumber - 1) * PART_SIZE; part 3, for
        // example, starts at offset 2,097,152.
        return newRequest(Void.class).method("PUT")
                .path(getReference().getPath())
                .query("partNumber", "" + partNumber)
                .query("uploadId", uploadId)
                .body(RequestBodySerializer.file(TEXT_PLAIN, uploadFile, (partNumber - 1) * PART_SIZE, PART_SIZE))
                .build();
    }

    private QCloudHttpRequest<Void> completeUploadRequest(String uploadId) {
        // On a serializer error the XML body is null and this method returns null, which
        // sendCompleteUploadRequest treats as nothing to send.
        String xmlContent = buildCompleteMultipartUpload();
        if (TextUtils.isEmpty(xmlContent)) {
            return null;
        }
        return newRequest(Void.class).method("POST")
                .path(getReference().getPath())
                .query("uploadId", uploadId)
                .body(RequestBodySerializer.string(X_WWW_FORM_URLENCODE, xmlContent))
                .build();
    }

    private QCloudHttpRequest<Void> abortUploadRequest(String uploadId) {
        return newRequest(Void.class).method("DELETE")
                .path(getReference().getPath())
                .query("uploadId", uploadId)
                .build();
    }

    private void parseUploadId(String contentString) {
        XmlPullParser xmlPullParser;
        StringReader stringBody = new StringReader(contentString);
        try {
            xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(stringBody);
            int eventType = xmlPullParser.getEventType();
            // Stops at the first start tag named UploadId in any letter case and takes the next
            // event as its text. If none is found or the XML fails to parse, uploadId keeps its
            // previous value and the init listener finds it empty.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equalsIgnoreCase("UploadId")) {
                            xmlPullParser.next();
                            this.uploadId = xmlPullParser.getText();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            stringBody.close();
        }
    }

    private String buildCompleteMultipartUpload() {
        try {
            StringWriter xmlContent = new StringWriter();
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlSerializer xmlSerializer = xmlPullParserFactory.newSerializer();
            xmlSerializer.setOutput(xmlContent);

            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", "CompleteMultipartUpload");
            // With no ETags collected, the body is an empty CompleteMultipartUpload element, which
            // is still non-empty text, so the request is still sent.
            if (completeUploadRequestETags != null) {
                // Parts are written for numbers 1 to size(), and each ETag is looked up by part
                // number; addElement leaves out an ETag element whose value is null. Example: with
                // ETags stored for parts 1 and 2, the body lists two Part elements, each with a
                // PartNumber and an ETag.
                for (int index = 1; index < completeUploadRequestETags.size() + 1; index++) {
                    xmlSerializer.startTag("", "Part");
                    addElement(xmlSerializer, "PartNumber", String.valueOf(index));
                    addElement(xmlSerializer, "ETag", completeUploadRequestETags.get(index));
                    xmlSerializer.endTag("", "Part");
                }
            }

            xmlSerializer.endTag("", "CompleteMultipartUpload");
            xmlSerializer.endDocument();
            // The serializer writes an XML declaration first; it is stripped so the body begins at
            // the root element.
            return removeXMLHeader(xmlContent.toString());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void addElement(XmlSerializer xmlSerializer, String tag, String content) throws IOException {
        if (content != null) {
            xmlSerializer.startTag("", tag);
            xmlSerializer.text(content);
            xmlSerializer.endTag("", tag);
        }
    }

    private String removeXMLHeader(String xml) {
        // Cuts everything through the first "?>", so the returned text starts right after the
        // declaration.
        if (xml != null && xml.startsWith("<?xml")) {
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
        }
        return xml;
    }
}
