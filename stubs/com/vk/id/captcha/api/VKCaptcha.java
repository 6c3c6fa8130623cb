// Stand-in for VK ID's com.vk.id.captcha.api.VKCaptcha (not served by any registry here): with no captcha
// service, closing a captcha only says how it was closed.
package com.vk.id.captcha.api;

import com.vk.id.captcha.CaptchaCancel;

public final class VKCaptcha {
    public static void closeCaptcha(CaptchaCancel reason) {
        System.out.println("VKCaptcha closed: " + reason);
    }
}
