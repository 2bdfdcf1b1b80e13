/*
 * Tests CachedDownload against a LocalServer. The download helper builds one for a URL and file,
 * logs every progress value and the result into log, and submits it to a TaskDispatcher shared by
 * the test. Two simultaneous downloads of one URL are expected to make one request, and a later
 * download should find the file without any request. An HTTP error is expected to leave no file
 * behind.
 */
package net.vallara.common.download;

import android.app.Application;

import net.vallara.common.http.LocalServer;
import net.vallara.common.task.TaskDispatcher;
import net.vallara.common.utils.ErrorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTest {
    /**
     * A new server for each test instance, stopped in tearDown.
     */
    private final LocalServer server;
    private final TaskDispatcher dispatcher = new TaskDispatcher();
    private final List<String> log = new ArrayList<>();

    public DownloadTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CachedDownload download(String url, File file) {
        final CachedDownload download = new CachedDownload(RuntimeEnvironment.getApplication(), url, file.getPath());
        download.setProgressListener(progress -> log.add("progress " + progress));
        download.setListener(new CachedDownload.Listener() {
            @Override
            public void onSuccess() {
                log.add("success");
            }

            @Override
            public void onFailure(ErrorInfo error) {
                log.add("failure " + error.getCode());
            }
        });
        // Every download of a test goes to this one dispatcher.
        dispatcher.submit(download);
        return download;
    }

    @Test
    public void sameUrlIsFetchedOnceIntoTheFileWithProgressThenReused() throws Exception {
        byte[] content = new byte[30000];
        Arrays.fill(content, (byte) 3);
        String url = server.answer("/file", 200, content).url("/file");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "file.bin");

        // Two downloads of the same URL and file at once. Both must succeed while the server is
        // hit only once.
        download(url, file);
        download(url, file);
        LocalServer.await(() -> log.stream().filter("success"::equals).count() == 2);
        assertEquals(1, server.hits.get());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // The entry just before the first success must be progress 1.0, so progress reaches the
        // whole 30000 bytes before success is reported.
        assertEquals("progress 1.0", log.get(log.indexOf("success") - 1));

        log.clear();
        // With the file already present, the third download is expected to report success with no
        // progress entries and no new request, so hits stays at 1.
        download(url, file);
        LocalServer.await(() -> log.contains("success"));
        assertEquals("[success]", log.toString());
        assertEquals(1, server.hits.get());
    }

    @Test
    public void httpErrorFailsWithItsCodeAndWritesNoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.bin");
        // An empty 404 answer. The failure must carry 404 as its code, and no file may be written.
        download(server.answer("/missing", 404, new byte[0]).url("/missing"), file);
        LocalServer.await(() -> !log.isEmpty());
        assertEquals("[failure 404]", log.toString());
        assertFalse(file.exists());
    }
}
