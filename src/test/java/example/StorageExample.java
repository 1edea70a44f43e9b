/*
 * A single test walks an app through the library step by step, against its own server, which it
 * stops at the end. Each step's task goes to report, which adds a result listener and runs the
 * main Looper until an outcome is heard. The steps therefore run one after another, and the
 * download after the delete sees the object already gone. Results are only printed; the test
 * asserts nothing, so it passes whatever each step reports.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACApplication;
import com.tencent.tac.storage.StorageResultListener;
import com.tencent.tac.storage.TACStorageMetadata;
import com.tencent.tac.storage.TACStorageOptions;
import com.tencent.tac.storage.TACStorageReference;
import com.tencent.tac.storage.TACStorageService;
import com.tencent.tac.storage.TACStorageTask;
import com.tencent.tac.storage.TACStorageTaskSnapshot;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObjectStorageServer;

/**
 * How an app uses the library: configure, upload bytes, a small file, a large file and a stream,
 * download, delete, and read the error of a download that fails. Android runs under Robolectric,
 * the service is the stand-in from stubs/. Run it with: mvn -q -B test -Dtest=StorageExample
 */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {

    @Test
    public void run() throws Exception {
        // The host's part: the stand-in service, and the setting that sends requests to it.
        ObjectStorageServer server = ObjectStorageServer.start();
        // Set before any request is built, so every request goes to the local server.
        System.setProperty("qcloud.endpoint", "http://" + server.host());

        // The app's part: its config, and a request that gets temporary credentials.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Two buckets in different regions; getInstance() with no name gives the first one,
        // "photos".
        TACApplication.configure(RuntimeEnvironment.getApplication(), new JSONObject("{\"enable_logging\":false,"
                + "\"storage\":{\"app_id\":\"125\",\"bucket\":[{\"name\":\"photos\",\"region\":\"ap-guangzhou\"},"
                + "{\"name\":\"backups\",\"region\":\"ap-shanghai\"}]}}"));
        TACStorageOptions options = (TACStorageOptions) TACApplication.options().sub("storage");
        // Temporary credentials come from the server's /sts; without this provider, uploads end
        // with 403, as TACStorageTransferTest shows.
        options.setCredentialProvider(new QCloudHttpRequest.Builder<String>()
                .scheme("http").host(server.host()).path("/sts").build());
        TACStorageReference photos = TACStorageService.getInstance().rootReference();

        byte[] note = "hello, storage".getBytes(StandardCharsets.UTF_8);
        TACStorageMetadata metadata = new TACStorageMetadata.Builder()
                .cacheControl("max-age=60").addCustomMetadata("x-cos-meta-author", "example").build();
        report("putData /notes/hello.txt, " + note.length + " bytes",
                photos.child("notes/hello.txt").putData(note, metadata));

        File small = new File(cache, "small.txt");
        Files.write(small.toPath(), note);
        report("putFile /files/small.txt, " + small.length() + " bytes",
                photos.child("files/small.txt").putFile(Uri.fromFile(small), null));

        File large = new File(cache, "large.bin");
        // 6 × 1024 × 1024 = 6,291,456 zero bytes, more than the 5,300,000 bytes that
        // TACStorageMultiPartUploadTest sees uploaded in parts.
        Files.write(large.toPath(), new byte[6 * 1024 * 1024]);
        AtomicInteger quarters = new AtomicInteger();
        report("putFile /files/large.bin, " + large.length() + " bytes in parts",
                photos.child("files/large.bin").putFile(Uri.fromFile(large), null).addUploadListener(progress -> {
                    // Integer quarter of the progress: for example, 3,145,728 of 6,291,456 bytes
                    // gives 4 × 3,145,728 / 6,291,456 = 2.
                    int quarter = (int) (4 * progress.getBytesTransferred() / progress.getTotalByteCount());
                    // getAndAccumulate returns the old maximum, so a line prints only when a new
                    // quarter is first reached. Quarter 0 never prints, which gives at most four
                    // lines for quarters 1 to 4.
                    if (quarter > quarters.getAndAccumulate(quarter, Math::max)) {
                        System.out.println("  progress " + progress.getBytesTransferred() + " / " + progress.getTotalByteCount());
                    }
                }));

        // The named bucket "backups" lies in ap-shanghai, unlike "photos".
        report("putStream /streams/hello.txt to bucket backups",
                TACStorageService.getInstance("backups").referenceWithPath("/streams/hello.txt")
                        .putStream(new ByteArrayInputStream(note), null));

        File download = new File(cache, "download.txt");
        report("downloadToFile /files/small.txt", photos.child("files/small.txt").downloadToFile(Uri.fromFile(download)));
        // Expected to hold the 14 bytes uploaded to /files/small.txt.
        System.out.println("  the file holds " + download.length() + " bytes");

        report("delete /notes/hello.txt", photos.child("notes/hello.txt").delete());
        // The object was just deleted, so this step is expected to print a failure with the
        // error's message.
        report("downloadToFile /notes/hello.txt after its delete",
                photos.child("notes/hello.txt").downloadToFile(Uri.fromFile(download)));
        server.stop();
    }

    /** Waits for the task's end, running the main Looper as the app's main thread does, and prints it. */
    private static void report(String step, TACStorageTask<?> task) throws InterruptedException {
        StringBuilder outcome = new StringBuilder();
        task.addResultListener(new StorageResultListener<TACStorageTaskSnapshot>() {
            @Override
            public void onSuccess(TACStorageTaskSnapshot result) {
                // getMetadata() is called on every success, so each step's success snapshot must
                // carry metadata; the URL itself is printed only when present.
                String url = result.getMetadata().getDownloadUrl();
                outcome.append("success").append(url != null ? ", " + url : "");
            }

            @Override
            public void onFailure(TACStorageTaskSnapshot result) {
                outcome.append("failure, ").append(result.getError().getMessage());
            }
        });
        // Unlike TestHost.await, this loop has no deadline; it ends only once a listener has
        // appended an outcome.
        while (outcome.length() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(step + ": " + outcome);
    }
}
