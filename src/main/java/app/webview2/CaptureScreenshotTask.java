/*
 * Saves a JPEG of one web view's on-screen area and reports the outcome to Unity. It renders the
 * whole container layout into a bitmap and crops the rectangle given by the view's frame-layout
 * margins and size. It then writes the image under the activity's external files directory and
 * sends OnCaptureScreenshotSuccess with the file path, or OnCaptureScreenshotFailure with an empty
 * string.
 */
package app.webview2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

public final class CaptureScreenshotTask implements Runnable
{
    public final WebViewContainer controller;
    public final String fileName;
    public final int webViewId;

    public CaptureScreenshotTask(WebViewContainer holder, int webViewId, String fileName)
    {
        this.controller = holder;
        this.webViewId = webViewId;
        this.fileName = fileName;
    }

    @Override
    public final void run()
    {
        WebView view;
        // Only the map lookup holds the container's lock; drawing and file writing happen outside
        // it.
        synchronized (controller)
        {
            view = controller.webViews.get(webViewId);
        }

        if (view == null)
        {
            controller.sendToUnity(webViewId,"OnCaptureScreenshotFailure","");
            return;
        }

        try
        {
            Bitmap bitmap = Bitmap.createBitmap(
                controller.layout.getWidth(),
                controller.layout.getHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            controller.layout.draw(canvas);

            // crop the web view's area; bottom margin is measured from the layout's bottom edge
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // The crop top is derived from the bottom edge. Example: layout height 1920, view
            // height 600 and bottom margin 100 give a top of 1920 - 600 - 100 = 1220, so rows 1220
            // to 1819 are kept.
            bitmap = Bitmap.createBitmap(
                bitmap,
                layoutParams.leftMargin,
                controller.layout.getHeight() - layoutParams.height - layoutParams.bottomMargin,
                layoutParams.width,
                layoutParams.height);
            File dir = controller.activity.getExternalFilesDir(null);
            // The name gets a .jpg suffix, and an existing file of that name is overwritten.
            File file = new File(dir.toString(),fileName+ ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            controller.sendToUnity(webViewId,"OnCaptureScreenshotSuccess",file.getAbsolutePath());
        }
        catch (Throwable ignore)
        {
            // Any failure is reported as a failure with no path. This includes a zero-sized
            // layout, a crop rectangle outside the bitmap, or an I/O error.
            controller.sendToUnity(webViewId,"OnCaptureScreenshotFailure","");
        }
    }
}
