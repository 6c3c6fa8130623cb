/*
 * Base for plugins whose result type is PluginResult; it reports request code 0 and returns false
 * from handleResult, so it claims no activity results.
 */
package app.tiktok;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.plugin.PluginBase;
import com.zalsabex.sdk.plugin.PluginResult;

public abstract class BasePlugin<T> extends PluginBase<T, PluginResult> {

  @Override
  public Integer getRequestCode() {
    return 0;
  }

  @Override
  public boolean handleResult(Activity activity, int i, Intent intent) {
    return false;
  }
}
