/*
 * Robolectric tests of uploading a 5,300,000-byte file, which putFile turns into a
 * TACStorageMultiPartUploadTask. They cover progress summed over the parts, pause then resume,
 * failure when credentials are missing or the file vanishes mid-upload, and cancel. setUp
 * configures bucket "multipart" with credentials from the test server's /sts. Each test then
 * checks the server for the stored bytes, under "multipart-125" (the bucket name with app id 125
 * appended), and for uploads left open. Listener callbacks are delivered as TestHost's await runs
 * the main Looper.
 */
package com.tencent.tac.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObjectStorageServer;

@RunWith(RobolectricTestRunner.class)
public class TACStorageMultiPartUploadTest {
    /** Six parts, the last one short. */
    private static final byte[] CONTENT = new byte[5_300_000];

    private ObjectStorageServer server;
    private TACStorageService service;
    private Uri file;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        // true makes TestHost point the credential provider at the server's /sts, so requests are
        // signed.
        TestHost.configure(true, "multipart");
        service = TACStorageService.getInstance();
        // A fixed seed gives the same bytes on every run, so the array compared after upload is
        // predictable.
        new Random(7).nextBytes(CONTENT);
        // Rewritten before each test because failedInitOrPartIsHeardAsFailure deletes this file.
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.bin");
        Files.write(large.toPath(), CONTENT);
        file = Uri.fromFile(large);
    }

    @Test
    public void uploadsInPartsWithSummedProgress() throws Exception {
        AtomicLong maxProgress = new AtomicLong();
        TestHost.Result result = new TestHost.Result();
        // Made before the upload starts, so that it is added before the first part is sent.
        StorageProgressListener<TACStorageTaskSnapshot> progress = snapshot -> {
            // The upload is still running, so there is no error yet.
            assertNull(snapshot.getError());
            // Keeps the largest count seen, so a callback arriving out of order can't lower it; it
            // must end at 5,300,000.
            maxProgress.accumulateAndGet(snapshot.getBytesTransferred(), Math::max);
        };

        TACStorageUploadTask task = service.referenceWithPath("/large/whole.bin").putFile(file, null);
        task.addUploadListener(progress).addResultListener(result);

        // This size makes putFile pick the multipart task rather than a single upload.
        assertTrue(task instanceof TACStorageMultiPartUploadTask);
        assertEquals(1, result.await().successes.size());
        assertArrayEquals(CONTENT, server.object("multipart-125", "/large/whole.bin").body);
        assertEquals(CONTENT.length, maxProgress.get());
        // After success the server must hold no multipart upload still open.
        assertEquals(0, server.openUploads());
    }

    @Test
    public void pauseThenResumeStillUploadsTheWholeFile() throws Exception {
        AtomicBoolean paused = new AtomicBoolean();
        TestHost.Result result = new TestHost.Result();
        TACStorageUploadTask task = service.referenceWithPath("/large/paused.bin").putFile(file, null);
        task.addUploadListener(snapshot -> {
            // compareAndSet lets only the first progress callback pause and resume; every later
            // callback does nothing.
            if (paused.compareAndSet(false, true)) {
                task.pause();
                task.resume();
            }
        }).addResultListener(result);

        assertEquals(1, result.await().successes.size());
        assertArrayEquals(CONTENT, server.object("multipart-125", "/large/paused.bin").body);
        // Polled through await, which keeps running the main Looper for up to 30 s until the
        // server reports no open uploads.
        TestHost.await(() -> server.openUploads() == 0);
        // Pause and resume must not add a failure or a second success to the one outcome.
        assertTrue(result.failures.isEmpty());
        assertEquals(1, result.successes.size());
    }

    @Test
    public void failedInitOrPartIsHeardAsFailure() throws Exception {
        // Without credentials the upload to "multipart-anonymous" must end without success; only
        // the absence of success is asserted.
        TestHost.configure(false, "multipart-anonymous");
        TestHost.Result refused = new TestHost.Result();
        TACStorageService.getInstance().referenceWithPath("/large/refused.bin").putFile(file, null)
                .addResultListener(refused);

        assertTrue(refused.await().successes.isEmpty());

        AtomicBoolean deleted = new AtomicBoolean();
        TestHost.Result removed = new TestHost.Result();
        // Parts that open the file after the first progress fail.
        StorageProgressListener<TACStorageTaskSnapshot> deleting = snapshot -> {
            if (deleted.compareAndSet(false, true)) {
                // Deleting the file on the first progress callback leaves later parts nothing to
                // read, which must end in failure.
                new File(file.getPath()).delete();
            }
        };
        TACStorageUploadTask task = service.referenceWithPath("/large/removed.bin").putFile(file, null);
        task.addUploadListener(deleting).addResultListener(removed);

        assertTrue(removed.await().successes.isEmpty());
        assertNull(server.object("multipart-125", "/large/removed.bin"));
        // Cancel comes after the failure was heard; the test then waits until the server has no
        // open upload left.
        task.cancel();
        TestHost.await(() -> server.openUploads() == 0);
    }

    @Test
    public void cancelAbortsTheUploadOnTheService() throws Exception {
        AtomicBoolean cancelled = new AtomicBoolean();
        StorageProgressListener<TACStorageTaskSnapshot> cancelling = snapshot -> {
            if (cancelled.compareAndSet(false, true)) {
                // getTask() gives the running task, so the listener can cancel it without a
                // captured variable.
                snapshot.getTask().cancel();
            }
        };
        TACStorageUploadTask task = service.referenceWithPath("/large/cancelled.bin").putFile(file, null);
        task.addUploadListener(cancelling);

        // Both conditions are needed: the cancel must have run, and the underlying HTTP task must
        // have finished.
        TestHost.await(() -> cancelled.get() && task.getHttpTask().isCompleted());

        // After cancel the HTTP task is still expected to count as successful, with no open upload
        // and no stored object.
        assertTrue(task.getHttpTask().isSuccessful());
        assertEquals(0, server.openUploads());
        assertNull(server.object("multipart-125", "/large/cancelled.bin"));
    }
}
