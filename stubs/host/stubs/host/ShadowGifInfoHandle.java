package stubs.host;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native half of android-gif-drawable (a GIF renderer, built for Android only, not
 * rebuilt): a Robolectric shadow of its handle that opens a GIF from the app's resources with the
 * size its header gives and renders no frame, so the library's GifDrawable shows a still, blank
 * image of that size.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    @RealObject private Object handle;
    private int width, height;

    /** The native library is not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(AssetFileDescriptor file) throws IOException {
        byte[] header = new byte[10];
        try (InputStream in = file.createInputStream()) {
            if (in.read(header) != header.length || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                throw new IOException("not a GIF");
            }
        }
        width = (header[6] & 0xff) | (header[7] & 0xff) << 8;
        height = (header[8] & 0xff) | (header[9] & 0xff) << 8;
        ReflectionHelpers.setField(handle, "gifInfoPtr", 1L);
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /** No frame is drawn, and no next one is due. */
    @Implementation
    protected long renderFrame(Bitmap frame) {
        return -1;
    }
}
