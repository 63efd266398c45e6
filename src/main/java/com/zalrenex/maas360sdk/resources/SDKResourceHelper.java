/*
 * Loads an image bundled on the classpath and returns it as a Bitmap for a given key. Only
 * APP_MULTIWINDOW_LOCKED_KEY maps to a file, blank_lock.png under the resource prefix.
 */
package com.zalrenex.maas360sdk.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrenex.maas360.util.Maas360Logger;

import java.io.InputStream;

public class SDKResourceHelper {
    private static final String LOG_TAG = SDKResourceHelper.class.getSimpleName();
    public static final String APP_MULTIWINDOW_LOCKED_KEY = "app_multiwindow_locked_key";
    private static final String PATH_PREFIX = "/com/zalrenex/maas360sdk/resources";
    private static final String BLANK_LOCK_FILENAME = "/blank_lock.png";

    public static Bitmap getResourcesFromDrawables(String resourceKey) {
        String resource = PATH_PREFIX;
        String pathFileName = "";

        // Any other key, null included, leaves pathFileName empty, so the lookup uses the prefix
        // path alone.
        if (APP_MULTIWINDOW_LOCKED_KEY.equals(resourceKey)) {
            pathFileName = BLANK_LOCK_FILENAME;
        }
        resource = resource + pathFileName;
        // try-with-resources closes the stream after decoding or failure; a missing stream or an
        // exception gives null.
        try (InputStream resourceInputStream = SDKResourceHelper.class.getResourceAsStream(resource)) {
            if (resourceInputStream == null) {
                Maas360Logger.d(LOG_TAG, "SDK stream not found");
                return null;
            }
            return BitmapFactory.decodeStream(resourceInputStream);
        } catch (Exception e) {
            Maas360Logger.e(LOG_TAG, "Exception in SDK stream");
        }
        return null;
    }
}
