package com.vk.id.internal.di;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.O_2;
import com.zalsabex.sdk.vk.d_2;
import com.vk.id.internal.auth.ServiceCredentials;

/**
 * Builds one production dependency set per instance and reuses it for every call below.
 */
public final class VKComponents {
    private final VKIDDepsProd deps;

    public VKComponents() {
        d_2 depsSource = new d_2();
        // All dependency sources are resolved up front, so constructing this object runs every
        // getter once.
        this.deps = new VKIDDepsProd(O_2.E(), depsSource.e(), depsSource.a(), depsSource.b(), depsSource.c(), depsSource.d());
    }

    public void clearToken() {
        this.deps.getTokenStorage().clear$vkid_release();
    }

    @NonNull
    public String getClientId() {
        // Any exception while resolving credentials is swallowed and an empty string returned, so
        // this never throws.
        try {
            return ((ServiceCredentials) this.deps.getServiceCredentials().getValue()).getClientID();
        } catch (Exception error) {
            return "";
        }
    }
}
