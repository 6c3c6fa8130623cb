/*
 * Exposes nine R string IDs, covering error, cancel, confirm, SDK-name and share-result texts, as
 * public static non-final fields, so callers can point them at other resources.
 */
package app.sdk;

public abstract class StringIds {
	
	public static int errorUnknownText = R.string.text_error_unknown;
	public static int cancelText = R.string.text_cancel;
	public static int confirmText = R.string.text_confirm;
	public static int sdkNameText = R.string.text_sdk_name;
	public static int shareSuccessText = R.string.share_success;
	public static int shareCancelText = R.string.share_cancel;
	public static int shareFailed1Text = R.string.share_failed1;
	public static int shareFailed2Text = R.string.share_failed2;
	public static int shareFailed3Text = R.string.share_failed3;

}
