/*
 * Holds the state for one mediated ad: a Bundle, two boolean flags with setters and getters, two
 * Views and an h listener. Subclasses can reach the protected fields, and the empty View and
 * no-argument methods do nothing here and can be overridden.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.arw;

@arw
public class f {
    private boolean g;
    /**
     * The Bundle is created with the object, so c() returns a non-null Bundle unless a subclass
     * replaces the protected field.
     */
    protected Bundle c_3 = new Bundle();
    protected boolean a;
    protected boolean b;
    protected View d;
    private View e;
    private com.google.android.gms.ads.h f;

    /**
     * Empty here; it has effect only if a subclass overrides it, as do b(View), c(View) and e().
     */
    public void a(View view) {
    }

    /**
     * Unlike f(), this getter is not final and reads the protected d, which subclasses may set
     * directly.
     */
    public View d() {
        return this.d;
    }

    public final View f() {
        return this.e;
    }

    public final com.google.android.gms.ads.h g() {
        return this.f;
    }

    public final Bundle c() {
        return this.c_3;
    }

    public boolean h() {
        return this.g;
    }

    public final void a(boolean initialized) {
        this.a = initialized;
    }

    public final boolean a() {
        return this.a;
    }

    public final void b(boolean loaded) {
        this.b = loaded;
    }

    public final boolean b() {
        return this.b;
    }

    /**
     * Only the listener returned by g() is set here; no other method in this class reads or calls
     * it.
     */
    public final void a(com.google.android.gms.ads.h listener) {
        this.f = listener;
    }

    public void b(View view) {
    }

    public void e() {
    }

    public void c(View view) {
    }
}
