package com.soldanor.freefireth;

import android.app.Activity;

/**
 * The launcher entry that AppIconMgr disables once the icon aliases take over.
 */
public class LauncherActivity extends Activity {
}
