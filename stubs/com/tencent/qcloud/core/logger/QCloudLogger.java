// Stand-in for the HTTP foundation library's logger (the maker's library is not used here).
package com.tencent.qcloud.core.logger;

import android.util.Log;

public final class QCloudLogger {

    private QCloudLogger() {}

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
