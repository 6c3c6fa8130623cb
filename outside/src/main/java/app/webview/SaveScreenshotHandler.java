/*
 * Passes the web_view_id and file_name extras to UnityWebViewActivity.captureScreenshot and
 * returns its result intent. A missing ID arrives as -1 and a missing name as null.
 */
package app.webview;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class SaveScreenshotHandler extends IntentHandler {
	public final HandlerRegistry host;

	public SaveScreenshotHandler(HandlerRegistry host) {
		this.host = host;
		UnityWebViewActivity activity = host.activity;
	}

	@Override
	public final Intent handleIntent(Intent intent) {
		UnityWebViewActivity.logIntent("execute intent", intent);
		int webViewID = intent.getIntExtra("web_view_id", -1);
		String fileName = intent.getStringExtra("file_name");
		return UnityWebViewActivity.captureScreenshot(host.activity, webViewID, fileName);
	}
}
