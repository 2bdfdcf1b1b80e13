// Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not on Maven Central): a kit records nothing.
package io.fabric.sdk.android;

/** A Fabric kit. */
public abstract class Kit {
}
