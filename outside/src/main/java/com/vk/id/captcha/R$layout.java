package com.vk.id.captcha;

/**
 * Layout ids for the captcha screens; values must match the packaged resources.
 */
public abstract class R$layout {
    public static int vk_captcha_fragment = 2131493034;
    public static int vkcaptcha_activity = 2131493036;
}
