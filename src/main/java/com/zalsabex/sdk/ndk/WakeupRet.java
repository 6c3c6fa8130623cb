/*
 * Carries wakeup result data in public mutable fields, and a new instance starts with flag set to
 * the success code.
 */
package com.zalsabex.sdk.ndk;

import com.ixtefen.pay.android.ErrorCode2;

public class WakeupRet {
    public int flag;
    public String openId;
    public String fromOpenId;
    public int platform;
    public String gameId;
    public String gameUri;
    public String mediaTag;

    public WakeupRet(){
        this.flag = ErrorCode2.SUCCESS.getCode();
    }
}
