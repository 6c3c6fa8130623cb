/*
 * Builds and runs a share dialog. createView inflates the binding, wires the cancel and create
 * buttons, restores the share parameter from saved state, then fills in the image, the user
 * profile and the text. Pressing create disables the button and posts the parameter in the
 * background. On the UI thread it then reports an error or the posted id to the listener, and on
 * success dismisses the host. setParam and setListener must be called before createView, unless
 * saved state supplies the parameter, because the binding steps read param.
 */
package com.zalsabex.sdk.plugin.impl.vk;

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

import com.zalsabex.sdk.helper.ImageLoader;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.plugin.PluginCallback;
import com.zalsabex.sdk.vk.VkShareDialogParam;
import com.ixtefen.pay.android.ErrorCode2;

import java.util.ArrayList;

import kotlin.text.StringsKt;

import compat.ViewTint;
import databinding.VkShareDialogBinding;
import res.Drawables;
import bolts.Continuation;
import bolts.Task;
import app.user.profile.UserProfile;

class ShareDialogController {
    /**
     * Host that owns the dialog; the controller only asks it to dismiss itself.
     */
    public interface Dismissable {
        void dismissAllowingStateLoss();
    }

    /**
     * Dismissed after a successful post and when cancel is pressed.
     */
    private final Dismissable host;
    private VkShareDialogParam param;
    private VkShareDialogBuilder.ShareResultListener listener;
    /**
     * Null until createView runs, which is why setLoading checks it.
     */
    private TextView createButton;

    public ShareDialogController(Dismissable host) {
        this.host = host;
    }

    /**
     * Runs a post on each tap; the button is disabled while the post is in progress.
     */
    View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setLoading(true);
            // Continues on the UI thread executor so that listener calls, the dismiss and the
            // re-enabling of the button all happen on the main thread.
            param.post().continueWith(new Continuation<Integer, Void>() {
                // Captures the listener at tap time; the fault and null-id branches use this copy,
                // while the success branch below reads the controller's current field.
                VkShareDialogBuilder.ShareResultListener listener = ShareDialogController.this.listener;

                @Override
                public Void then(Task<Integer> task) {
                    // Any fault is reported as a network exception, whatever the cause; the
                    // message is logged only when an error object is present.
                    if (task.isFaulted()) {
                        Throwable ex = task.getError();
                        if (ex != null) {
                            Logger.error(ex.getLocalizedMessage());
                        }

                        if (listener != null) {
                            listener.onError(ErrorCode2.NETWORK_EXCEPTION);
                        }
                    } else {
                        // A finished task can still carry a null id; that case is reported as an
                        // unknown error instead of a post.
                        Integer id = task.getResult();
                        if (id == null) {
                            Logger.warn("post succeeds, but post id is null");
                            if (listener != null) {
                                listener.onError(ErrorCode2.UNKNOWN_ERROR);
                            }

                            return null;
                        }

                        if (ShareDialogController.this.listener != null) {
                            ShareDialogController.this.listener.onPosted(id);
                        }

                        // dismiss the dialog
                        host.dismissAllowingStateLoss();
                    }
                    setLoading(false);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    };

    /**
     * Fetches the profile asynchronously, so these views fill in after createView has returned.
     * The name is shown as first name, a space, then last name, and the avatar is circle-cropped.
     */
    private void loadUserInfo(final VkShareDialogBinding holder) {
        VkUtilsKt.fetchUserInfo(new PluginCallback<UserProfile>() {
            @Override
            public void onPluginResult(UserProfile userInfo) {
                // avatar
                ImageLoader.loadUrl(userInfo.getAvatarUrl()).circleCrop().into(holder.userAvatar);

                // user info
                holder.userName.setText(userInfo.getFirstName() + " " + userInfo.getLastName());

                // vk account
                holder.accountName.setText(userInfo.getScreenName());
            }
        });
    }

    /**
     * The button is enabled when not loading; before createView this does nothing.
     */
    private void setLoading(boolean loading) {
        if (createButton != null) {
            createButton.setEnabled(!loading);
        }
    }

    private void bindAvatar(VkShareDialogBinding holder) {
        ImageView avatarView = holder.postImage;
        int visibility;
        // With no image the view is set to gone, so the layout closes the gap instead of showing
        // an empty frame.
        if (param.getImage() != null) {
            ImageLoader.load(param.getImage())
                    .cornerRadius(6.0f)
                    .into(avatarView);
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        avatarView.setVisibility(visibility);
    }

    private void bindText(VkShareDialogBinding holder) {
        EditText userContent = holder.contentText;
        String message = param.getMessage();
        String link = param.getLink();
        // If both message and link are empty, the text box is hidden entirely.
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(link)) {
            userContent.setVisibility(View.GONE);
        } else {
            // if both are available then message comes before link.
            SpannableStringBuilder multi = new SpannableStringBuilder();
            ArrayList<CharSequence> textList = new ArrayList<>(2);
            if (!TextUtils.isEmpty(message)) {
                SpannableString text = new SpannableString(message);
                textList.add(text);
            }
            if (!TextUtils.isEmpty(link)) {
                CharSequence text = VkUtilsKt.highlight(link);
                textList.add(text);
            }
            // Adds each non-empty piece followed by one space, so a message "Hi" and a link "x.io"
            // give "Hi " followed by the highlighted "x.io" and a trailing space.
            for (CharSequence text : textList) {
                if (!TextUtils.isEmpty(text)) {
                    multi.append(text).append(" ");
                }
            }
            StringsKt.trim(multi);
            userContent.setEnabled(true);
            userContent.setText(multi);
        }
    }

    /**
     * Only notifies the listener; unlike the cancel button, it does not dismiss the host.
     */
    public void notifyCancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        VkShareDialogBinding holder = VkShareDialogBinding.inflate(inflater);

        // Dismisses first, then reports the cancel to the listener.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.dismissAllowingStateLoss();
                if (listener != null)
                {
                    listener.onCancel();
                }
            }
        });

        // app icon
        holder.appIcon.setImageResource(Drawables.appIcon);

        // create button
        createButton = holder.createButton;
        // Tints the button background with the accent color for all states.
        ColorStateList stateList = ColorStateList.valueOf(VkUtilsKt.getAccentColor());
        ViewTint.setBackgroundTintList(createButton, stateList);
        createButton.setText("Create");
        createButton.setOnClickListener(createClickListener);

        // A restored parameter replaces any value given through setParam, so the dialog shows the
        // same content after it is recreated.
        if (savedState != null) {
            param = savedState.getParcelable("SharingParam");
        }

        // avatar
        bindAvatar(holder);

        // avatar, name, and vk linked account
        loadUserInfo(holder);

        bindText(holder);

        return holder.getRoot();
    }

    /**
     * Must use the same key that createView reads when restoring.
     */
    public void saveState(Bundle outState) {
        outState.putParcelable("SharingParam", param);
    }

    public void setParam(VkShareDialogParam param) {
        this.param = param;
    }

    public void setListener(VkShareDialogBuilder.ShareResultListener listener) {
        this.listener = listener;
    }
}
