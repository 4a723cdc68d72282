/*
 * Renders a Drawable into a fresh ARGB_8888 Bitmap by wrapping the bitmap in a Canvas and drawing
 * onto it.
 */
package com.us.altx.knivevpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

    /**
     * Draws the drawable into a new bitmap of its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap, or the drawable paints at whatever bounds it had
        // before; this call also changes the passed drawable's bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
