// Stand-in for the HTTP foundation library's executors (the maker's library is not used here).
package com.tencent.qcloud.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {

    /** Runs each command on the main thread, posted to the main Looper. */
    public static final Executor UI_THREAD_EXECUTOR =
            command -> new Handler(Looper.getMainLooper()).post(command);

    private TaskExecutors() {}
}
