/*
 * Fills plugin arguments with the given token plus the active session's app and user ids, so an
 * active session must exist.
 */
package com.zalsabex.sdk;

import com.zalsabex.sdk.plugin.impl.misc.MiscPlugin;

class SessionArgs extends MiscPlugin.Args {
  final String token;

  SessionArgs(String token) {
    this.token = token;
    appId = Session.getActiveSession().getAppId();
    userId = Session.getActiveSession().getUserId();
    sessionToken = token;
  }
}
