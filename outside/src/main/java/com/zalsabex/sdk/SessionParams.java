/*
 * Builds MiscPlugin parameters from a launch id plus the current session's app id and session key;
 * a current session must exist when constructing.
 */
package com.zalsabex.sdk;

import com.zalsabex.sdk.plugin.impl.misc.MiscPlugin;

class SessionParams extends MiscPlugin.Params {

    final String launchId;

    SessionParams(String launchId) {
        this.launchId = launchId;
        this.appId = ZalsabexSdk.getCurrent().getAppId();
        this.sessionId = ZalsabexSdk.getCurrent().getSessionKey();
        // The launch id is stored twice, in this class's field and in the inherited launchCode.
        this.launchCode = launchId;
    }
}
