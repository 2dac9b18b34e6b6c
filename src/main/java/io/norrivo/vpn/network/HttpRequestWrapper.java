/*
 * Loads remote images into views, on a new thread per call.
 */
package io.norrivo.vpn.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpRequestWrapper {
    /**
     * Downloads the image off the main thread and sets it on the view. On failure the view keeps
     * what it shows.
     */
    public static void LoadImageFromURL(Activity activity, String url, ImageView imageView) {
        new Thread(() -> {
            // try-with-resources closes the stream on success and on failure.
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream returns null for data that isn't an image, which also leaves the
                // view unchanged.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // Views may only be touched on the UI thread, hence the post back.
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (IOException e) {
                Log.e("HttpRequestWrapper", url + ": " + e);
            }
        }).start();
    }
}
