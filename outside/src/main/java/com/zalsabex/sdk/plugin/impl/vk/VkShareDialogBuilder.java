/*
 * Collects share parameters and a listener, then shows a dialog fragment that is given this
 * builder, under the supplied FragmentManager tag; setListener returns the builder for chaining
 * and setParams does not.
 */
package com.zalsabex.sdk.plugin.impl.vk;

import android.app.FragmentManager;

import com.zalsabex.sdk.vk.VkShareDialogParam;
import com.ixtefen.pay.android.ErrorCode2;

public class VkShareDialogBuilder {
    VkShareDialogParam params;
    ShareDialogListener listener;

    public void setParams(VkShareDialogParam params) {
        this.params = params;
    }

    public VkShareDialogBuilder setListener(ShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show2(FragmentManager fragmentManager, String s) {
        new ShareDialogFragment()
                .setBuilder(this)
                .show(fragmentManager, s);
    }

    /**
     * Callbacks for a share dialog: a post id on success, an error code, or cancellation.
     */
    public interface ShareDialogListener {
        void onSuccess(int postId);
        void onError(ErrorCode2 error);
        void onCancel();
    }
}
