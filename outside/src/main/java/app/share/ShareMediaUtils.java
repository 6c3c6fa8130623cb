/*
 * Produces a file Uri for shared images and videos: a non-empty getText() value is the file path,
 * otherwise a non-zero getCount() value is a resource ID whose image is re-encoded as PNG, or
 * whose raw bytes are copied, into the app's files directory under fileName.
 */
package app.share;

import bolts.Task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.GameSdk;
import com.zalsabex.sdk.helper.FileUriHelper;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public abstract class ShareMediaUtils {

    /**
     * 默认文件夹
     */
    private static String getFilesDirPath() {
        return GameSdk.getAppContext().getFilesDir().getAbsolutePath();
    }

    public static Uri getImageUri(ShareImageContent imageContent, String fileName) throws IOException {
        String filePath = imageContent.getText();
        // getText() takes priority: with text "/x/a.png" the count is ignored, and with empty text
        // and count 0 nothing is generated, so the check below throws.
        if (TextUtils.isEmpty(filePath) && (imageContent.getCount() != 0)) {
            // Save resource bitmap
            filePath = saveResourceBitmap(imageContent.getCount(), fileName);
        }
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("Invalid image file path");
        }
        Uri uri = FileUriHelper.getFileUri(GameSdk.getAppContext(), new File(filePath));
        if (uri == null) {
            throw new IllegalArgumentException("Get file uri failed");
        }
        return uri;
    }

    /**
     * Bolts stores the Uri, or the thrown IOException or IllegalArgumentException, in the Task
     * instead of throwing to the caller.
     */
    public static Task getImageUriAsync(ShareImageContent imageContent, String fileName) {
        // Same inputs and rules as getImageUri, handed to Task.callInBackground as a lambda.
        return Task.callInBackground(() -> getImageUri(imageContent, fileName));
    }

    /**
     * Mirrors getImageUri, except the raw resource bytes are copied as they are rather than
     * decoded and re-encoded.
     */
    public static Uri getVideoUri(ShareVideoContent videoContent, String fileName) throws IOException {
        String filePath = videoContent.getText();
        if (TextUtils.isEmpty(filePath) && (videoContent.getCount() != 0)) {
            // Copy video from raw resource
            filePath = copyRawResource(videoContent.getCount(), fileName);
        }
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("Invalid video file path");
        }
        Uri uri = FileUriHelper.getFileUri(GameSdk.getAppContext(), new File(filePath));
        if (uri == null) {
            throw new IllegalArgumentException("Get file uri failed");
        }
        return uri;
    }

    private static String saveBitmapToFile(Bitmap bitmap, String fileName) throws IOException {
        // Save the image as a lossless PNG file in the app's private files directory.
        String filePath = getFilesDirPath();
        {
            // The file is created in the same directory that filePath captured, so the returned
            // path points at the written PNG; quality 100 is ignored by the lossless PNG format.
            File file = FileUriHelper.createFile(getFilesDirPath(), fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
        }
        return filePath + File.separator + fileName;
    }

    private static String saveResourceBitmap(int resourceId, String fileName) throws IOException {
        return saveBitmapToFile(BitmapFactory.decodeResource(GameSdk.getAppContext().getResources(), resourceId), fileName);
    }

    private static String copyRawResource(int rawId, String fileName) throws IOException {
        File file = FileUriHelper.createFile(getFilesDirPath(), fileName);
        // copyStream's try-with-resources closes both the raw resource stream and this
        // FileOutputStream once copying ends or fails.
        copyStream(GameSdk.getAppContext().getResources().openRawResource(rawId), new FileOutputStream(file));
        return getFilesDirPath() + File.separator + fileName;
    }

    /**
     * writeAll reads the source until it is exhausted; closing the buffered sink flushes its
     * remaining bytes before the output stream closes.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(is)); BufferedSink sink = Okio.buffer(Okio.sink(os))) {
            sink.writeAll(source);
        }
    }

}
