// Stand-in for the HTTP foundation library (the maker's library is not used here).
package com.tencent.qcloud.core.common;

public interface QCloudProgressListener {

    /** complete bytes of target so far; target is -1 when the length is unknown. */
    void onProgress(long complete, long target);
}
