/*
 * Shared helpers for the storage tests. server() starts one ObjectStorageServer lazily and writes
 * its address into the qcloud.endpoint system property. configure builds the app's JSON config
 * and, when asked, points the storage credential provider at the server's /sts. await drives the
 * main Looper until a condition holds. Result collects what its listener hears, and its await
 * returns once any outcome, success or failure, has arrived.
 */
package com.tencent.tac.storage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACApplication;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.ObjectStorageServer;

/**
 * The host's part in the tests: the stand-in service, the app's configuration, and waiting for
 * callbacks on the paused main Looper.
 */
final class TestHost {
    private static ObjectStorageServer server;

    private TestHost() {}

    /**
     * synchronized so that concurrent first calls start only one server; the endpoint property is
     * set once, when it starts.
     */
    static synchronized ObjectStorageServer server() throws IOException {
        if (server == null) {
            server = ObjectStorageServer.start();
            System.setProperty("qcloud.endpoint", "http://" + server.host());
        }
        return server;
    }

    /** Buckets in ap-guangzhou under app id 125; credentials from the stand-in's /sts when asked. */
    static void configure(boolean withCredentials, String... buckets) throws IOException, JSONException {
        JSONObject storage = new JSONObject().put("app_id", "125");
        // With no buckets the "bucket" key is omitted entirely rather than given as an empty
        // array.
        if (buckets.length > 0) {
            JSONArray bucketArray = new JSONArray();
            for (String bucket : buckets) {
                bucketArray.put(new JSONObject().put("name", bucket).put("region", "ap-guangzhou"));
            }
            storage.put("bucket", bucketArray);
        }
        TACApplication.configure(RuntimeEnvironment.getApplication(),
                new JSONObject().put("enable_logging", true).put("storage", storage));
        // Set after TACApplication.configure, on the storage options it created; server() starts
        // the server if no test has yet.
        if (withCredentials) {
            ((TACStorageOptions) TACApplication.options().sub("storage")).setCredentialProvider(
                    new QCloudHttpRequest.Builder<String>().scheme("http").host(server().host()).path("/sts").build());
        }
    }

    /** Runs the main Looper until done, or fails after 30 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs every task queued on the main Looper before checking, so callbacks posted there
            // get delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // The sleep gives background request threads time between Looper runs.
            Thread.sleep(10);
        }
    }

    /** Keeps the snapshots that a result listener hears. */
    static final class Result implements StorageResultListener<TACStorageTaskSnapshot> {
        final List<TACStorageTaskSnapshot> successes = new CopyOnWriteArrayList<>();
        final List<TACStorageTaskSnapshot> failures = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(TACStorageTaskSnapshot result) {
            successes.add(result);
        }

        @Override
        public void onFailure(TACStorageTaskSnapshot result) {
            failures.add(result);
        }

        Result await() throws InterruptedException {
            // Returns on the first outcome; tests that need a later state, such as no open
            // uploads, wait again with TestHost.await.
            TestHost.await(() -> successes.size() + failures.size() > 0);
            return this;
        }
    }
}
