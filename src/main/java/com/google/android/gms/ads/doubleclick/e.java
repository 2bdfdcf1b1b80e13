/*
 * Wraps a single aiq built from the given Context and passes every call straight to it: the ad
 * listener, the a_2 listener and the ad unit id each have a setter and getter, and d() and e()
 * return or run aiq's result with no logic added here.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.common.internal.q;
import com.google.android.gms.internal.aiq;

public final class e {
    private final aiq a;

    public e(Context context) {
        this.a = new aiq(context, this);
        q.a(context, "Context cannot be null");
    }

    public final com.google.android.gms.ads.AdListener a() {
        return this.a.a();
    }

    public final void a(com.google.android.gms.ads.AdListener adListener) {
        this.a.a(adListener);
    }

    public final void a(a_2 appEventListener) {
        this.a.a(appEventListener);
    }

    public final void a(d adRequest) {
        // aiq is not given the request object itself; it receives the result of the request's h().
        this.a.a(adRequest.h());
    }

    public final void a(String adUnitId) {
        this.a.a(adUnitId);
    }

    public final String b() {
        return this.a.b();
    }

    public final a_2 c() {
        return this.a.c();
    }

    public final boolean d() {
        return this.a.d();
    }

    public final void e() {
        this.a.e();
    }
}
