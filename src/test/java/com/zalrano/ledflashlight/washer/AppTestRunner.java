/*
 * Supplies the sandbox and per-test reset the class comment describes. createClassLoaderConfig
 * changes the default configuration in one point, and beforeTest clears the listed singletons
 * through reflection on the sandbox's copies of their classes. It then builds a new charging
 * report engine before handing over to Robolectric's own beforeTest, which creates the
 * Application. That order matters because the Application rebuilds the cleared singletons.
 */
package com.zalrano.ledflashlight.washer;

import com.zalrano.ledflashlight.washer.manager.NotificationMonitor;
import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runs tests of the whole app (MyApplication from the manifest) in a process as new as Android's. Robolectric keeps
 * the classes, so their statics, from one test to the next within a sandbox: these tests get a sandbox of their own
 * (a configuration that differs only by this runner, left to the outer class loader), so the singletons MyApplication starts (the
 * battery monitor, ...) stay out of the other tests, and the app's singletons that keep the Application they were
 * made with (the notification monitor, the toolbar, the shared torch, the interstitials, the call library, the ads, the
 * session, the battery monitor, the charging screen and report) are dropped before each MyApplication is made.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration, so leaving this class to the outer class loader
        // is the only difference.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class.getName()).build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // bootstrappedClass returns the sandbox's copy of each class; clearing the outer copy
        // would not touch the statics the tests use.
        for (Class<?> type : new Class<?>[] {NotificationMonitor.class, NotificationToolbar.class, com.tormerio.flashlight.Flashlight.class,
                com.zalrano.ledflashlight.washer.manager.InterstitialAdManager.class, com.bravoria.call.config.CallManager.class,
                net.vallara.ads.nativead.AdsManager.class, net.vallara.common.session.SessionManager.class,
                com.tormerio.libcharging.BatteryMonitor.class, com.bravoria.chargingad.ChargingAdManager.class}) {
            // Each listed class must declare a static field named exactly instance, or
            // getDeclaredField throws and the test fails before it runs.
            Field instance = sandbox.bootstrappedClass(type).getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target because the field is static.
            instance.set(null, null);
        }
        // The call receiver, registered once per process on the Application of the time.
        Field callReceiver = sandbox.bootstrappedClass(com.bravoria.call.receiver.IncomingCallReceiver.CallReceiverRegistrar.class).getDeclaredField("receiver");
        callReceiver.setAccessible(true);
        callReceiver.set(null, null);
        // The charging report engine, made anew; its holder's field is final unless the engine's package is instrumented.
        Class<?> engine = sandbox.bootstrappedClass(com.tormerio.chargingreport.ChargingReportManager.class);
        // Loaded through the engine's own class loader so the sandbox's copy is found; false skips
        // static initialisation during the lookup.
        Field holder = Class.forName(engine.getName() + "$InstanceHolder", false, engine.getClassLoader()).getDeclaredField("instance");
        // When the field is final the reset is skipped, and the engine made earlier stays in
        // place.
        if (!Modifier.isFinal(holder.getModifiers())) {
            holder.setAccessible(true);
            // callConstructor builds the engine through its no-argument constructor, even one that
            // is not public.
            holder.set(null, ReflectionHelpers.callConstructor(engine));
        }
        // Called last, because it goes on to create the Application, which must find the cleared
        // fields.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
