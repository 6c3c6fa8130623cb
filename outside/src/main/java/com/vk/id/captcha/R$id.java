package com.vk.id.captcha;

/**
 * View ids used by the captcha screens; values must match the packaged resources.
 */
public abstract class R$id {
    public static int antenna = 2131296336;
    public static int progress_bar = 2131296678;
    public static int retry_btn = 2131296689;
    public static int vkid_logo = 2131296848;
    public static int webview = 2131296850;
}
