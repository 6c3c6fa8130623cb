/*
 * An abstract base for login handlers. Each one keeps the LoginContext it was built with and must
 * implement startAuth. It may override handleActivityResult, whose default ignores the result.
 */
package com.zalsabex.sdk;

import android.content.Intent;

import com.zalsabex.sdk.LoginContext.LoginParams;

/**
 * Base of the per-platform login handlers: a session starts one and hands it the activity results.
 */
public abstract class AuthHandler {
    protected final LoginContext context;

    protected AuthHandler(LoginContext context) {
        this.context = context;
    }

    /** Returns false when the flow cannot start. */
    abstract boolean startAuth(LoginParams params);

    /**
     * Session.onActivityResult ignores the returned value.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data, LoginParams params) {
        return false;
    }
}
