/*
 * Opens and reads files that are bundled in the app's assets.
 */
package com.ssd.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetsUtils {
    private AssetsUtils() {
    }

    public static InputStream getFileInputStream(Context context, String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }

    /**
     * The whole asset as UTF-8 text.
     */
    public static String getAllFileData(Context context, String fileName) throws IOException {
        // try-with-resources closes the stream even when a read fails; a missing asset throws from
        // open.
        try (InputStream input = getFileInputStream(context, fileName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // The bytes are decoded only after all have been read, so a multibyte UTF-8 character
            // split across two 4096-byte reads stays whole.
            return output.toString("UTF-8");
        }
    }
}
