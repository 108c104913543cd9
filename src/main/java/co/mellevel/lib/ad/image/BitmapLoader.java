/*
 * Decodes a bitmap from a URL or URI and hands the result to a BitmapCallback on the main thread.
 * Each call starts its own worker thread. The worker opens a stream, decodes it and closes it. It
 * then posts one runnable through the shared main-looper handler, which calls either onSuccess or
 * onFailure.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a bitmap off the main thread and calls back on the main thread. http(s) URLs are
 * downloaded; other URIs (file, content, android.resource) go through the content resolver.
 */
public class BitmapLoader {
    /**
     * Shared by all loads and bound to the main looper, so callbacks run on the UI thread whatever
     * thread posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(final Context context, final String url, final BitmapCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    // Any string starting with "http", https included, is fetched with URL.
                    // Anything else is parsed as a URI and opened through the content resolver.
                    InputStream is = url.startsWith("http") ? new URL(url).openStream()
                            : context.getContentResolver().openInputStream(Uri.parse(url));
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                    // decodeStream returns null for data it cannot decode. Turning that into an
                    // error means onSuccess never receives null.
                    if (bitmap == null) error = new IOException("can not decode " + url);
                } catch (Exception e) {
                    error = e;
                }
                // Copied into finals so the posted runnable can capture them.
                final Bitmap result = bitmap;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) callback.onSuccess(result);
                        else callback.onFailure(failure);
                    }
                });
            }
        }).start();
    }
}
