/*
 * Encodes a blank 12x8 PNG in memory with ImageIO, serves it from a LocalServer and loads it
 * through ImageDownloader, expecting a Bitmap of the same size. The result reaches the test
 * through a one-element array, which await polls while it idles the main looper.
 */
package net.vallara.common.b;

import android.app.Application;
import android.graphics.Bitmap;

import net.vallara.common.http.LocalServer;
import net.vallara.common.utils.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageDownloaderTest {

    @Test
    public void loadsAnImageUrlIntoABitmapAsCallManagerAsks() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        LocalServer server = new LocalServer().answer("/theme.png", 200, png.toByteArray());
        // A one-element array, so that the anonymous listener can set it.
        final Bitmap[] result = new Bitmap[1];
        Application app = RuntimeEnvironment.getApplication();

        new ImageDownloader(app).load(app, server.url("/theme.png"), "", new ImageDownloadListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                result[0] = bitmap;
            }

            @Override
            public void onFailure(ErrorInfo error) {
                // A failure throws with the error attached rather than being recorded as a result.
                throw new AssertionError(error);
            }
        }, null);
        LocalServer.await(() -> result[0] != null);
        server.stop();
        // Width 12 and height 8 match the image encoded above, which shows the bytes were decoded
        // at their own size.
        assertEquals(12, result[0].getWidth());
        assertEquals(8, result[0].getHeight());
    }
}
