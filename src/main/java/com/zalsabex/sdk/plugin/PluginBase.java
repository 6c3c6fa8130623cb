package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.ixtefen.pay.android.ErrorCode2;

/**
 * S is the data passed to launchPlugin.
 */
public abstract class PluginBase<S, T> {

    /**
     * <b>Open the plugin.</b>
     * @param dataContext data needed by the plugin
     */
    protected abstract void launchPlugin(Activity activity, S dataContext);

    /**
     * <b>Used as identifier to identify plugin.</b>
     * @return plugin's name / identifier
     */
    public abstract String getPluginName();

    /**
     * <b>Handle the activity result delivered to the plugin activity.</b>
     * @return true if the plugin activity should finish
     */
    public abstract boolean handleResult(Activity activity, int resultCode, Intent data);

    /**
     * <b>Plugins that need to handle onActivityResult() callback should provide a requestCode,
     * other plugins' request code should return null</b>
     * @return null if requestCode is not needed, or the requestCode if needed
     */
    public abstract Integer getRequestCode();

    public boolean isStandalone() {
        return true;
    }

    /**
     * status is 0 only when the flag equals ErrorCode2.SUCCESS's code and -1 otherwise. source
     * is always this plugin's name.
     */
    protected PluginResult buildResult(int resultFlag, String resultMessage) {
        PluginResult result = new PluginResult() {
            {
                this.flag = resultFlag;
                this.source = PluginBase.this.getPluginName();
                this.message = resultMessage;
                this.status = resultFlag == ErrorCode2.SUCCESS.getCode() ? 0 : -1;
            }
        };
        return result;
    }

    /**
     * Sends an empty message, not null.
     */
    protected void sendResult(Activity activity, int flag) {
        sendResultWithMessage(activity, flag, "");
    }

    /**
     * PluginManager routes the result by plugin name, so getPluginName() must match the name the
     * plugin is registered under.
     */
    protected void sendResultWithMessage(Activity activity, int flag, String message) {
        PluginResult result = buildResult(flag, message);
        PluginManager.getInstance().deliverResult(result, activity, getPluginName());
    }

    protected void sendPayResult(Activity activity, @NonNull ErrorCode2 errorCode) {
        sendResultWithMessage(activity, errorCode.getCode(), errorCode.getMessage());
    }
}
