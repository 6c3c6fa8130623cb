/*
 * Drives the VK share dialog's view. onCreateView inflates the binding, restores params from a
 * saved Bundle if there is one, wires the close and Create buttons, and fills the image, user info
 * and text sections from the params. The owning dialog is reached only through DialogHost, which
 * is used to dismiss it. Params must be set through setParams or a restored Bundle before
 * onCreateView, because the bind steps read them; saveState writes them under the same key that
 * onCreateView reads. Create runs the post task and reports to the listener on the UI thread.
 */
package com.zalsabex.sdk.plugin.impl.vk;

import O2.Drawables;

import P2.ShareDialogBinding;

import V.ViewCompat;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.ImageLoader;
import com.zalsabex.sdk.plugin.PluginCallback;
import com.zalsabex.sdk.vk.VkShareDialogParam;
import com.ixtefen.pay.android.ErrorCode2;

import bolts.Continuation;
import bolts.Task;

import u1.UserInfo;

import java.util.ArrayList;

import kotlin.text.StringsKt;

/*package*/ class VkShareDialogFragment {
    private final DialogHost host;
    private VkShareDialogParam params;
    private VkShareDialogBuilder.ShareDialogListener listener;
    private TextView createButton;

    public VkShareDialogFragment(DialogHost host) {
        this.host = host;
    }

    /**
     * Fills the header asynchronously once fetchUserInfo delivers: a circular avatar, the first
     * and last names joined by a space, and the nickname as the subtitle.
     */
    private void bindUserInfo(ShareDialogBinding binding) {
        VkUtilsKt.fetchUserInfo(new PluginCallback<UserInfo>() {
            @Override
            public void onPluginResult(UserInfo userInfo) {
                ImageLoader.load(userInfo.getPhotoUrl())
                        .circleCrop()
                        .into(binding.avatar);
                binding.nameText.setText(
                        userInfo.getFirstName() +
                        " " +
                         userInfo.getLastName()
                );
                binding.subtitle.setText(userInfo.getNickname());
            }
        });
    }

    // Passing true disables the create button while a post is in progress.
    private void setCreateEnabled(boolean enabled) {
        TextView createButton = this.createButton;
        if (createButton != null) {
            createButton.setEnabled(!enabled);
        }
    }

    private void bindImage(ShareDialogBinding binding) {
        ImageView imageView = binding.imageView;
        int visibility;

        // With no image the view is GONE, so it takes no layout space; otherwise the image loads
        // with a 6.0 corner radius.
        if (params.getImageUri() != null) {
            ImageLoader.with(params.getImageUri())
                    .radius(6.0F).centerCrop(false).into(imageView);
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        imageView.setVisibility(visibility);
    }

    private void bindText(ShareDialogBinding binding) {
        EditText contentInput = binding.textInput;
        String text = params.getText();
        String link = params.getLink();
        // Hides the input when both text and link are empty. Otherwise the parts are appended in
        // order, the text first and then the link colored by VkUtilsKt.colorize, each followed by
        // one space; for example, text "Hi" and link "x" are appended as "Hi " and then "x ".
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(link)) {
            contentInput.setVisibility(View.GONE);
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        ArrayList<CharSequence> spans = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            spans.add(new SpannableString(text));
        }

        if (!TextUtils.isEmpty(link)) {
            spans.add(VkUtilsKt.colorize(link));
        }
        for (CharSequence span : spans) {
            if (TextUtils.isEmpty(span)) {
                continue;
            }

            builder.append(span).append(" ");
        }
        StringsKt.trim(builder);
        contentInput.setEnabled(true);
        contentInput.setText(builder);
    }

    /**
     * Forwards a cancel to the listener if one is set; otherwise nothing happens.
     */
    public void onCancel() {
        VkShareDialogBuilder.ShareDialogListener listener = this.listener;
        if (listener != null) {
            listener.onCancel();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ShareDialogBinding binding = ShareDialogBinding.inflate(inflater);

        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first and then reports cancellation, so the listener is told only
                // after the dialog is gone.
                host.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        binding.logo.setImageResource(Drawables.logo);
        createButton = binding.createButton;
        ViewCompat.setBackgroundTintList(createButton, ColorStateList.valueOf(VkUtilsKt.getLinkColor()));
        createButton.setText("Create");
        createButton.setOnClickListener(createClickListener);
        // A non-null Bundle means the fragment is being recreated, and the params saved by
        // saveState replace any set through setParams.
        if (bundle != null) {
            params = bundle.getParcelable("SharingParam");
        }

        bindImage(binding);
        bindUserInfo(binding);
        bindText(binding);
        return binding.getRoot();
    }

    public void saveState(Bundle bundle) {
        bundle.putParcelable("SharingParam", params);
    }

    public void setParams(VkShareDialogParam params) {
        this.params = params;
    }

    /**
     * Disables Create through setCreateEnabled(true), runs the post task and handles its result on
     * Task.UI_THREAD_EXECUTOR, so the listener calls, the dismissal and the button update all
     * happen on the UI thread.
     */
    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCreateEnabled(true);
            params.toTask().continueWith(new Continuation<Integer, Void>() {
                // Captures the listener set at click time; the success branch below reads the
                // field again instead.
                VkShareDialogBuilder.ShareDialogListener listener = VkShareDialogFragment.this.listener;

                @Override
                public Void then(Task<Integer> task) {
                    // A faulted task logs its message and reports NETWORK_EXCEPTION. A completed
                    // task with a null post id reports UNKNOWN_ERROR and returns. Otherwise the id
                    // goes to onSuccess and the dialog is dismissed.
                    if (task.isFaulted()) {
                        Throwable error = task.getError();
                        if (error != null) {
                            Logger.error(error.getLocalizedMessage());
                        }
                        if (listener != null) {
                            listener.onError(ErrorCode2.NETWORK_EXCEPTION);
                        }
                    } else {
                        Integer result = task.getResult();
                        if (result == null) {
                            Logger.warn("post succeeds, but post id is null");
                            if (listener != null) {
                                listener.onError(ErrorCode2.UNKNOWN_ERROR);
                            }
                            return null;
                        }
                        VkShareDialogBuilder.ShareDialogListener listener = VkShareDialogFragment.this.listener;
                        if (listener != null) {
                            listener.onSuccess(result);
                        }
                        host.dismissAllowingStateLoss();
                    }

                    // Reached after the faulted and success branches; re-enables Create.
                    setCreateEnabled(false);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    };

    public void setListener(VkShareDialogBuilder.ShareDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Lets the fragment dismiss its hosting dialog without depending on the dialog's type.
     */
    public interface DialogHost {
        void dismissAllowingStateLoss();
    }
}
