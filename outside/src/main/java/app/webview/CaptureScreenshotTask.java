/*
 * Saves a JPEG of one web view's area: it draws the whole overlay into a bitmap, crops that to the
 * web view's layout rectangle and writes it under the app's external files directory. Unity gets
 * OnCaptureScreenshotSuccess with the absolute path, or OnCaptureScreenshotFailure with an empty
 * string.
 */
package app.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

public final class CaptureScreenshotTask implements Runnable {
	public final WebViewContainer owner;

	public final int viewId;

	public final String fileName;

	public CaptureScreenshotTask(WebViewContainer owner, int viewId, String fileName) {
		this.owner = owner;
		this.viewId = viewId;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		WebView webView;
		// The web view table is read under the owner's lock, the same lock the user-agent tasks
		// take.
		synchronized (owner) {
			webView = (WebView) owner.webViews.get(viewId);
		}

		if (webView == null) {
			owner.sendToUnity(viewId, "OnCaptureScreenshotFailure", "");
			return;
		}

		try {
			Bitmap screenshot = Bitmap.createBitmap(owner.overlay.getWidth(),
					owner.overlay.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screenshot);

			owner.overlay.draw(canvas);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView
					.getLayoutParams();

			int left = params.leftMargin;
			// Top is measured up from the overlay's bottom, because the margins are
			// bottom-anchored. For example, overlay height 1000, view height 300 and bottom margin
			// 100 give top 600.
			int top = owner.overlay.getHeight() - params.height - params.bottomMargin;

			// Crop the overlay capture to the web view's area
			Bitmap cropped = Bitmap.createBitmap(screenshot, left, top, params.width, params.height);

			String internalPackageDir = owner.activity.getExternalFilesDir(null).toString();
			File file = new File(internalPackageDir, fileName + ".jpg");
			// Rejects names such as ones containing ../ whose canonical path ends up outside the
			// files directory.
			if (!isInsideDirectory(new File(internalPackageDir), file)) {
				owner.sendToUnity(viewId, "OnCaptureScreenshotFailure", "");
				return;
			}

			FileOutputStream outputStream = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();

			owner.sendToUnity(viewId, "OnCaptureScreenshotSuccess", file.getAbsolutePath());
		} catch (Throwable ignored) {
			// Any exception, such as a crop rectangle outside the bitmap or an I/O error, is
			// reported as a failure.
			owner.sendToUnity(viewId, "OnCaptureScreenshotFailure", "");
		}

	}

	/**
	 * Appending the separator stops a sibling such as /a/files2 from matching base /a/files, since
	 * the base becomes /a/files/.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws java.io.IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
