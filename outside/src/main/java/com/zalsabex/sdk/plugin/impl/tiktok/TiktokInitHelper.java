package com.zalsabex.sdk.plugin.impl.tiktok;

import E1.d_2;
import E1.e_2;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

public class TiktokInitHelper {
    private TiktokInitHelper() {
        // NO OP
    }

    public static void initialize(Context context) {

        String tiktokSecret = AccountUtils.getTiktokSecret(context);
        // Without a secret nothing is configured. The share plugin then reports ERROR_IN_PARAMS
        // when it gets no API object.
        if (!TextUtils.isEmpty(tiktokSecret)) {
            e_2 config = new e_2(tiktokSecret);
            d_2.b(config);
        } else {
            Logger.warn("Tiktok Secret Key not found");
        }
    }
}
