// Stand-in for the HTTP foundation library (the maker's library is not used here): a request that
// could not be sent or read, or that was cancelled.
package com.tencent.qcloud.core.common;

public class QCloudClientException extends Exception {

    public QCloudClientException(String message) {
        super(message);
    }

    public QCloudClientException(Throwable cause) {
        super(cause);
    }
}
