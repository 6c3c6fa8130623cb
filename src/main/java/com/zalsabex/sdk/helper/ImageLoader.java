/*
 * Builds a load request in steps: load fixes the URL, placeholder optionally sets a drawable
 * resource, and into shows that resource at once. into then downloads and decodes the image off
 * the main thread and swaps it into the view on the UI thread.
 */
package com.zalsabex.sdk.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import bolts.Task;

import java.io.InputStream;
import java.net.URL;

/** Shows an image from a URL in a view: the placeholder first, the image once it has loaded. */
public class ImageLoader {
    private final String url;
    private int placeholder;

    private ImageLoader(String url) {
        this.url = url;
    }

    public static ImageLoader load(String url) {
        return new ImageLoader(url);
    }

    public ImageLoader placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    public void into(ImageView view) {
        view.setImageResource(placeholder);
        Task.callInBackground(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }).continueWith(task -> {
            // A failed download, or a stream BitmapFactory cannot decode, gives null here and
            // leaves the placeholder showing.
            Bitmap bitmap = task.getResult();
            if (bitmap != null) view.setImageBitmap(bitmap);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }
}
