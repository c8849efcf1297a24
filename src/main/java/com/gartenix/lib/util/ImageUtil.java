/*
 * Crops a bitmap to a centred circle whose diameter is twice the radius and draws a border ring
 * along its edge.
 */
package com.gartenix.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtil {
    public static Bitmap toRoundBitmapWitchBord(Bitmap src, int radius, int borderColor) {
        // At least 1 pixel, so a zero or negative radius still gives a valid bitmap.
        int size = Math.max(1, radius * 2);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Scales the shorter side to the diameter, a centre crop. Example: a 200×100 source at
        // radius 50 gives size 100, scale 1.0 and an x shift of -50.
        float scale = (float) size / Math.min(src.getWidth(), src.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((size - src.getWidth() * scale) / 2f, (size - src.getHeight() * scale) / 2f);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(borderColor);
        // The stroke is at least 2 px, else size/40; size 400 gives 10.
        float width = Math.max(2f, size / 40f);
        border.setStrokeWidth(width);
        // Inset by half the stroke so the ring stays inside the bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - width / 2f, border);
        return out;
    }
}
