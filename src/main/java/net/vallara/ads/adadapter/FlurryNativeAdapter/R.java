package net.vallara.ads.adadapter.FlurryNativeAdapter;

public final class R {
    public static final class drawable {
        public static final int lib_native_ad_arrow = 2130837861;
    }
}
