// Stand-in for VK ID's com.vk.id.captcha.CaptchaCancel (not served by any registry here): how a captcha was closed.
package com.vk.id.captcha;

public enum CaptchaCancel {
    DialogClose,
    FragmentClose
}
