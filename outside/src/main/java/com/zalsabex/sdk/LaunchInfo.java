/*
 * Fills the inherited openId, mediaTag and openIdSource fields from three launch-bundle keys and
 * keeps the bundle itself; a null bundle leaves those fields untouched.
 */
package com.zalsabex.sdk;

import android.os.Bundle;

import model.LaunchBase;

class LaunchInfo extends LaunchBase {
  final Bundle launchBundle;

  LaunchInfo(Bundle bundle) {
    launchBundle = bundle;
    if (bundle != null) {
      openId = bundle.getString("com.ixtefen.msdk.game_launch_open_id");
      mediaTag = bundle.getString("com.ixtefen.msdk.game_launch_media_tag");
      openIdSource = bundle.getString("com.ixtefen.msdk.game_launch_open_id_source");
    }
  }
}
