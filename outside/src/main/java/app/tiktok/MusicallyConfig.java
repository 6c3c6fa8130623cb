/*
 * Overrides three base-class methods with constants: d returns an Android package name, e returns
 * 1, and g returns a fixed hex string.
 */
package app.tiktok;

import android.content.Context;

public class MusicallyConfig extends com.bytedance.sdk.open.tiktok.base.b_2 {
    public MusicallyConfig(Context context) {
        super(context);
    }

    @Override
    public String d() {
        return "com.zhiliaoapp.musically";
    }

    @Override
    protected int e() {
        return 1;
    }

    @Override
    public String g() {
        return "194326e82c84a639a52e5c023116f12a";
    }
}
