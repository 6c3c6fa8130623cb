/*
 * Supplies defaults and aliases over PluginBase. A launch runs launchPlugin, then execute, then
 * start; start does nothing here, so a subclass must override execute or start, or start sends no
 * result. Results go out through three pairs of synonyms: sendCode and fail both call sendResult,
 * failWithMessage and sendError both call sendResultWithMessage, and finish and sendErrorCode both
 * call sendPayResult. Activity results arrive through handleResult and pass to onActivityResult,
 * which claims nothing by default.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtefen.pay.android.ErrorCode2;

/**
 * A plugin that PluginManager starts with execute (or start, for plugins that take any object) and that
 * reports through the send helpers below.
 */
public abstract class BasePlugin<S, T> extends PluginBase<S, T> {

    public boolean requiresAuth() {
        return true;
    }

    public Integer getType() {
        return 0;
    }

    /**
     * Null means no request code, and PluginManager then starts GGPluginActivity with 0.
     */
    @Override
    public Integer getRequestCode() {
        return null;
    }

    public boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        return false;
    }

    public void attach(AppCompatActivity activity) {
    }

    @Override
    public boolean handleResult(Activity activity, int resultCode, Intent data) {
        return onActivityResult(activity, resultCode, data);
    }

    @Override
    protected void launchPlugin(Activity activity, S data) {
        execute(activity, data);
    }

    protected void execute(Activity activity, S data) {
        start(activity, data);
    }

    protected void start(Activity activity, Object data) {
    }

    protected void sendCode(Activity activity, int code) {
        sendResult(activity, code);
    }

    protected void fail(Activity activity, int code) {
        sendResult(activity, code);
    }

    protected void failWithMessage(Activity activity, int code, String message) {
        sendResultWithMessage(activity, code, message);
    }

    protected void sendError(Activity activity, int code, String message) {
        sendResultWithMessage(activity, code, message);
    }

    protected void finish(Activity activity, ErrorCode2 errorCode) {
        sendPayResult(activity, errorCode);
    }

    protected void sendErrorCode(Activity activity, ErrorCode2 errorCode) {
        sendPayResult(activity, errorCode);
    }
}
