/*
 * Supplies constant overrides to the base class: d returns an Android package name, e returns 1, g
 * a hex string.
 */
package app.tiktok;

import android.content.Context;

public class TrillConfig extends com.bytedance.sdk.open.tiktok.base.b_2 {
    public TrillConfig(Context context) {
        super(context);
    }

    @Override
    public String d() {
        return "com.ss.android.ugc.trill";
    }

    @Override
    protected int e() {
        return 1;
    }

    @Override
    public String g() {
        return "aea615ab910015038f73c47e45d21466";
    }
}
