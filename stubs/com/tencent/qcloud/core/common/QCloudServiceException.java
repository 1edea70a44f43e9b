// Stand-in for the HTTP foundation library (the maker's library is not used here): an answer of the
// service outside 2xx, with its status and error code.
package com.tencent.qcloud.core.common;

public class QCloudServiceException extends Exception {

    public QCloudServiceException(int statusCode, String errorCode, String errorMessage) {
        super(statusCode + " " + errorCode + ": " + errorMessage);
    }
}
