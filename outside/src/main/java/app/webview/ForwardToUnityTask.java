/*
 * Captures one command's view ID, method, parameters and extra, so that
 * WebViewContainer.sendForwardedCommand runs later on whichever thread runs this Runnable.
 */
package app.webview;

public final class ForwardToUnityTask implements Runnable {
	public final WebViewContainer owner;

	public final int viewId;

	public final String method;

	public final String parameters;

	public final String extra;

	public ForwardToUnityTask(WebViewContainer owner, int viewId, String method, String parameters,
					   String extra) {
		this.owner = owner;
		this.viewId = viewId;
		this.method = method;
		this.parameters = parameters;
		this.extra = extra;
	}

	@Override
	public void run() {
		WebViewContainer.sendForwardedCommand(owner, viewId, method, parameters, extra);
	}
}
