package com.zalrano.ledflashlight.washer;

import com.zalrano.ledflashlight.washer.manager.NotificationMonitor;
import com.zalrano.ledflashlight.washer.manager.NotificationToolbar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts each test in a process as new as Android's: the app's singletons that keep the Application they were
 * made with (the notification monitor, the toolbar, the shared torch) are dropped before MyApplication is created, since Robolectric
 * keeps the classes, and so their statics, from one test to the next.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        for (Class<?> type : new Class<?>[] {NotificationMonitor.class, NotificationToolbar.class, com.tormerio.flashlight.c.class}) {
            Field instance = sandbox.bootstrappedClass(type).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
