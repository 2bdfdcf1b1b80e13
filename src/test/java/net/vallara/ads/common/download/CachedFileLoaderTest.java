/*
 * Checks CachedFileLoader against a LocalServer. The first load of a url downloads it into the
 * given cache path, and a second load of the same url and path succeeds without another request. A
 * 404 is reported as an error with code 404. load turns the listener's two callbacks into a
 * string, "ok" or "error" plus the code, and waits until one arrives.
 */
package net.vallara.ads.common.download;

import net.vallara.ads.AdsTestApplication;
import net.vallara.common.http.LocalServer;
import net.vallara.common.utils.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static net.vallara.common.http.LocalServer.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApplication.class)
public class CachedFileLoaderTest {

    private String load(String url, String path) throws Exception {
        // Collects callback results; only the first one is returned.
        final List<String> result = new ArrayList<>();
        CachedFileLoader loader = new CachedFileLoader(RuntimeEnvironment.getApplication(), url, path);
        loader.setListener(new CachedFileLoader.ResourceLoadListener() {
            @Override
            public void onSuccess() {
                result.add("ok");
            }

            @Override
            public void onError(ErrorInfo ec) {
                result.add("error " + ec.getCode());
            }
        });
        loader.start();
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void downloadsOnceThenReusesTheFile() throws Exception {
        LocalServer server = new LocalServer().answer("/icon.png", 200, "icon bytes".getBytes(StandardCharsets.UTF_8))
                .answer("/missing.png", 404, new byte[0]);
        try {
            // The target is ads/icon.png under the application's cache directory.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ads/icon.png");
            assertEquals("ok", load(server.url("/icon.png"), file.getPath()));
            assertEquals("icon bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The second load must succeed while the hit count stays at 1, so the saved file was
            // reused.
            assertEquals("ok", load(server.url("/icon.png"), file.getPath()));
            assertEquals(1, server.hits.get());
            // With a null path, the 404 answer must still come back as error code 404.
            assertEquals("error 404", load(server.url("/missing.png"), null));
        } finally {
            server.stop();
        }
    }
}
