// Stand-in for the HTTP foundation library (the maker's library is not used here).
package com.tencent.qcloud.core.common;

public interface QCloudResultListener<T> {

    /** The request got an answer, successful or not. */
    void onSuccess(T result);

    /** The request got no answer: an I/O failure or a cancel. */
    void onFailure(QCloudClientException clientException, QCloudServiceException serviceException);
}
