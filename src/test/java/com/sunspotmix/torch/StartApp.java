/*
 * The custom Runner reads the manifest before any sandbox exists to find the Application and the
 * launcher activity, or takes the fixed demo pair when the start property is demo. It fails early
 * if either class cannot be loaded, and it installs the chosen Application as the global config.
 * The single test then resolves the launch intent, builds the activity, runs the main looper,
 * prints the visible texts and renders the decor view into a PNG. needed() is called from both the
 * constructor and globalConfig, so the manifest is parsed each time.
 */
package com.sunspotmix.torch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, start.sh): starts the app under Robolectric as Android would, the Application that
 * the manifest names, then the activity that answers MAIN/LAUNCHER; with -Dstart=demo the cleaner's demo program
 * (CleanApplication with demo.MainActivity). It runs the main looper a few seconds, prints the texts on screen and
 * writes target/start-&lt;name&gt;.png. Surefire's default patterns leave it out of the test run.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * This path is relative, so the run must start in the project root, where src/main is found.
     */
    static final String MANIFEST = "src/main/AndroidManifest.xml";
    static final String DEMO_APPLICATION = "com.tormerio.clean.application.CleanApplication";
    static final String DEMO_ACTIVITY = "demo.MainActivity";

    /**
     * This is true only when the system property start is exactly demo; any other value, or no
     * property at all, starts the manifest's app.
     */
    static boolean demo() {
        return "demo".equals(System.getProperty("start"));
    }

    /** Checks, before the sandbox starts, that the classes the start needs are in the build, and picks the Application. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws Exception {
            // The binding replaces the default GlobalConfigProvider with globalConfig, which
            // Robolectric calls when it needs the config, not at this point.
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, (GlobalConfigProvider) Runner::globalConfig).build());
            List<String> missing = new ArrayList<>();
            for (String name : needed()) {
                try {
                    // Passing false loads the class without running its static initializer. A
                    // class whose superclass or dependency is absent fails with a LinkageError and
                    // is counted as missing.
                    Class.forName(name, false, getClass().getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    missing.add(name);
                }
            }
            if (!missing.isEmpty()) {
                // The runner stops before any sandbox starts and lists every missing name at once.
                throw new InitializationError("Cannot start: still out of the build (see README, \"Out of the build\"): " + missing);
            }
        }

        /** The Application and the activity that the start needs. */
        private static List<String> needed() throws Exception {
            // Only the first application element counts. The factory is not namespace-aware by
            // default, so getAttribute("android:name") matches the literal prefixed attribute
            // name.
            Element app = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(MANIFEST)).getElementsByTagName("application").item(0);
            List<String> needed = new ArrayList<>();
            // Index 0 is the Application and index 1 is the activity; globalConfig relies on this
            // order.
            needed.add(demo() ? DEMO_APPLICATION : app.getAttribute("android:name"));
            needed.add(demo() ? DEMO_ACTIVITY : launcherActivity(app));
            return needed;
        }

        /**
         * Returns the first activity, in manifest order, that has a LAUNCHER category anywhere
         * under it; the MAIN action is not checked. If no activity matches, the returned message
         * is used as a class name, its load fails, and the message appears in the constructor's
         * missing list.
         */
        private static String launcherActivity(Element app) {
            NodeList activities = app.getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength(); i++) {
                Element activity = (Element) activities.item(i);
                NodeList categories = activity.getElementsByTagName("category");
                for (int j = 0; j < categories.getLength(); j++) {
                    if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                        return activity.getAttribute("android:name");
                    }
                }
            }
            return "(no MAIN/LAUNCHER activity in " + MANIFEST + ")";
        }

        /** The tests' global config with the start's Application (a missing one is named by the constructor). */
        private static Config globalConfig() {
            try {
                // A missing class, or a class that asSubclass rejects because it is not an
                // Application, falls back to the default config; the constructor has already named
                // any missing class.
                return new Config.Builder().setApplication(Class.forName(needed().get(0)).asSubclass(android.app.Application.class)).build();
            } catch (Exception | LinkageError e) {
                return new Config.Builder().build();
            }
        }
    }

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // In demo mode the intent names the demo activity directly; otherwise the package manager
        // builds the launcher intent from the manifest, as a home screen would.
        Intent intent = demo()
                ? new Intent().setClassName(context, DEMO_ACTIVITY)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass makes a class that is not an Activity fail here with a ClassCastException.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // The main looper is paused under Robolectric, so its posted and delayed work runs only
        // over these three seconds of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + context.getClass().getName() + " with " + activityClass.getName() + "; texts on screen:");
        printTexts(decor);
        // A decor that was never laid out reports zero size, and createBitmap rejects zero
        // dimensions, so 480 by 800 is used instead.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream does not create the
        // target folder.
        File png = new File("target/start-" + (demo() ? "demo" : "app") + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree, and empty texts are left out. Any TextView subclass, such as a
     * button, is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
