/*
 * Copies three launch values (open id, media tag and open id source) from a launch Bundle into the
 * inherited LaunchInfo fields and keeps the Bundle itself; a null Bundle leaves those fields
 * unset.
 */
package com.zalsabex.sdk;

import android.os.Bundle;

import sdkdata.LaunchInfo;

class GameLaunchInfo extends LaunchInfo {
    final Bundle launchBundle;

    GameLaunchInfo(Bundle bundle) {
        this.launchBundle = bundle;
        if (bundle != null) {
            this.openId = bundle.getString("com.ixtefen.msdk.game_launch_open_id");
            this.mediaTag = bundle.getString("com.ixtefen.msdk.game_launch_media_tag");
            this.openIdSource = bundle.getString("com.ixtefen.msdk.game_launch_open_id_source");
        }
    }
}
