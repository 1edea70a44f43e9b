/*
 * Robolectric tests of small transfers against the test server. They cover putData with metadata
 * headers, putFile for a small file and a missing one, putStream, and downloadToFile with progress
 * and with a 404. They also cover delete, a 403 without credentials, and removed listeners. setUp
 * configures bucket "transfer" with credentials from /sts, and objects land under "transfer-125".
 * Each test blocks in TestHost.Result.await, which runs the main Looper until an outcome is heard.
 */
package com.tencent.tac.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObjectStorageServer;

@RunWith(RobolectricTestRunner.class)
public class TACStorageTransferTest {
    /**
     * 14 bytes in UTF-8; the progress and length checks below compare against this count.
     */
    private static final byte[] CONTENT = "hello, storage".getBytes(StandardCharsets.UTF_8);

    private ObjectStorageServer server;
    private TACStorageService service;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        TestHost.configure(true, "transfer");
        service = TACStorageService.getInstance();
    }

    /**
     * Uploads CONTENT and asserts one success before returning, so the download and delete tests
     * start from a stored object.
     */
    private TACStorageReference uploaded(String path) throws Exception {
        TACStorageReference reference = service.referenceWithPath(path);
        TestHost.Result result = new TestHost.Result();
        reference.putData(CONTENT, null).addResultListener(result);
        assertEquals(1, result.await().successes.size());
        return reference;
    }

    @Test
    public void putDataStoresTheBytesAndTheMetadataHeaders() throws Exception {
        // The same custom key is added twice; both values must reach the server in order, as
        // asserted below.
        TACStorageMetadata metadata = new TACStorageMetadata.Builder()
                .cacheControl("no-cache")
                .contentDisposition("attachment")
                .addCustomMetadata("x-cos-meta-tag", "first")
                .addCustomMetadata("x-cos-meta-tag", "second")
                .build();
        TestHost.Result result = new TestHost.Result();

        service.referenceWithPath("/data/hello.txt").putData(CONTENT, metadata).addResultListener(result);

        // The success snapshot carries the very metadata object passed in, now holding the
        // download URL.
        assertSame(metadata, result.await().successes.get(0).getMetadata());
        // The URL is built from the bucket "transfer" plus "-125", the region ap-guangzhou and the
        // path "/data/hello.txt".
        assertEquals("https://transfer-125.cos.ap-guangzhou.myqcloud.com/data/hello.txt", metadata.getDownloadUrl());
        ObjectStorageServer.StoredObject object = server.object("transfer-125", "/data/hello.txt");
        assertArrayEquals(CONTENT, object.body);
        // The server keeps header names in lower case, each with a list of values.
        assertEquals(List.of("no-cache"), object.headers.get("cache-control"));
        assertEquals(List.of("attachment"), object.headers.get("content-disposition"));
        assertEquals(List.of("first", "second"), object.headers.get("x-cos-meta-tag"));
    }

    @Test
    public void putFileUploadsASmallFileAndRefusesAMissingOne() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "small.txt");
        Files.write(file.toPath(), CONTENT);
        TestHost.Result result = new TestHost.Result();

        service.referenceWithPath("/files/small.txt").putFile(Uri.fromFile(file), null).addResultListener(result);

        assertEquals(1, result.await().successes.size());
        assertArrayEquals(CONTENT, server.object("transfer-125", "/files/small.txt").body);
        Uri missing = Uri.fromFile(new File(file.getParentFile(), "missing.txt"));
        // A missing file is refused at call time with an exception, not reported through a result
        // listener.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> service.referenceWithPath("/files/missing.txt").putFile(missing, null))
                .getMessage().startsWith("file not exists"));
    }

    @Test
    public void putStreamUploadsWhatTheStreamHolds() throws Exception {
        TestHost.Result result = new TestHost.Result();

        service.referenceWithPath("/streams/one.txt").putStream(new ByteArrayInputStream(CONTENT), null)
                .addResultListener(result);

        assertEquals(1, result.await().successes.size());
        assertArrayEquals(CONTENT, server.object("transfer-125", "/streams/one.txt").body);
    }

    @Test
    public void downloadToFileWritesTheObjectOrFailsWith404() throws Exception {
        TACStorageReference reference = uploaded("/downloads/hello.txt");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.txt");
        List<TACStorageTaskSnapshot> progress = new CopyOnWriteArrayList<>();
        TestHost.Result result = new TestHost.Result();

        // addUploadListener also receives download progress.
        reference.downloadToFile(Uri.fromFile(file)).addUploadListener(progress::add).addResultListener(result);

        assertEquals(1, result.await().successes.size());
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        // The last progress snapshot must show all 14 bytes transferred out of a total of 14.
        TACStorageTaskSnapshot last = progress.get(progress.size() - 1);
        assertEquals(CONTENT.length, last.getBytesTransferred());
        assertEquals(CONTENT.length, last.getTotalByteCount());

        TestHost.Result missing = new TestHost.Result();
        service.referenceWithPath("/downloads/missing.txt").downloadToFile(Uri.fromFile(file)).addResultListener(missing);
        // A missing object is heard as a failure whose error message contains the 404 status.
        assertTrue(missing.await().failures.get(0).getError().getMessage().contains("404"));
    }

    @Test
    public void deleteRemovesTheObject() throws Exception {
        TACStorageReference reference = uploaded("/deletes/hello.txt");
        TestHost.Result result = new TestHost.Result();

        reference.delete().addResultListener(result);

        assertEquals(1, result.await().successes.size());
        assertNull(server.object("transfer-125", "/deletes/hello.txt"));
    }

    @Test
    public void uploadWithoutCredentialsFailsWith403() throws Exception {
        // Reconfigured without credentials, so the request goes unsigned; the server must answer
        // 403 and store nothing under "transfer-anonymous-125".
        TestHost.configure(false, "transfer-anonymous");
        TestHost.Result result = new TestHost.Result();

        TACStorageService.getInstance().referenceWithPath("/hello.txt").putData(CONTENT, null).addResultListener(result);

        assertTrue(result.await().failures.get(0).getError().getMessage().contains("403"));
        assertNull(server.object("transfer-anonymous-125", "/hello.txt"));
    }

    @Test
    public void removedListenersHearNothingMore() throws Exception {
        TestHost.Result removedResult = new TestHost.Result();
        TestHost.Result keptResult = new TestHost.Result();
        List<TACStorageTaskSnapshot> removedProgress = new CopyOnWriteArrayList<>();
        List<TACStorageTaskSnapshot> keptProgress = new CopyOnWriteArrayList<>();
        StorageProgressListener<TACStorageTaskSnapshot> removedProgressListener = removedProgress::add;

        // The listeners are removed in the same chain, before await runs the main Looper, so the
        // removed ones must hear no callback at all.
        service.referenceWithPath("/listeners/hello.txt").putData(CONTENT, null)
                .addResultListener(removedResult).addResultListener(keptResult)
                .addUploadListener(removedProgressListener).addUploadListener(keptProgress::add)
                .removeResultListener(removedResult).removeUploadListener(removedProgressListener);

        assertEquals(1, keptResult.await().successes.size());
        assertTrue(removedResult.successes.isEmpty() && removedResult.failures.isEmpty());
        assertTrue(removedProgress.isEmpty());
        assertEquals(CONTENT.length, keptProgress.get(keptProgress.size() - 1).getBytesTransferred());
    }
}
