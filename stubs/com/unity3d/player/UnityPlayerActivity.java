// Stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerActivity): it makes
// the player, shows its view and makes itself UnityPlayer.currentActivity, as the engine's does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer.GLView());
        UnityPlayer.currentActivity = this;
    }
}
