/*
 * Checks that one drawable id reached through three R classes (an adapter library's, the ads
 * library's and the app's) is the same number and loads from the app's resources, and that the app
 * name string resolves.
 */
package com.sunspotmix.torch;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void handWrittenIdKeepsItsNumberAndLoads() {
        int id = net.vallara.ads.adadapter.FlurryNativeAdapter.R.drawable.lib_native_ad_arrow;
        assertEquals(net.vallara.ads.R.drawable.lib_native_ad_arrow, id);
        assertEquals(com.sunspotmix.torch.R.drawable.lib_native_ad_arrow, id);
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(context.getResources().getDrawable(id));
        // R here is this package's own R, the same class as on the line above.
        assertEquals("LED Flashlight", context.getString(R.string.app_name));
    }
}
