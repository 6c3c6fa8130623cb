/*
 * Copies the bytes of a shared image or video into the app's private files and returns a content
 * URI for the copy. Both public entry points reduce their content object to a source path, a raw
 * resource id and a target name, then call createUri. That method creates the share directory,
 * streams the source into the named file and asks ShareFileHelper for a URI. Each step that cannot
 * complete ends in an IOException.
 */
package G2;

import android.content.Context;
import android.net.Uri;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.helper.ShareFileHelper;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a shared image or video (a file path, else a raw resource id) under the app's files as "share/NAME"
 * and gives its content URI for the receiving app.
 */
public final class ShareImageUtils {
    private ShareImageUtils() {
    }

    public static Uri createImageUri(ShareImageContent image, String name) throws IOException {
        return createUri(image.getImagePath(), image.getCount(), name);
    }

    public static Uri createVideoUri(ShareVideoContent video, String name) throws IOException {
        // The video's text field serves as the source path and its count as the raw resource id.
        return createUri(video.getText(), video.getCount(), name);
    }

    private static Uri createUri(String path, int resId, String name) throws IOException {
        Context context = SdkFacade.getAppContext();
        File dir = new File(context.getFilesDir(), "share");
        // This fails only when the directory is absent and mkdirs cannot create it; an existing
        // directory passes.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // An existing file with this name is truncated and overwritten by the copy.
        File file = new File(dir, name);
        // A non-empty path wins, and a null or empty one falls back to the raw resource. Both
        // streams close when the block ends, even after a failed read.
        try (InputStream in = path != null && !path.isEmpty() ? new FileInputStream(path)
                : context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        Uri uri = ShareFileHelper.getUri(context, file);
        // A null URI becomes an IOException, so callers never receive null.
        if (uri == null) throw new IOException("no content uri for " + file);
        return uri;
    }
}
