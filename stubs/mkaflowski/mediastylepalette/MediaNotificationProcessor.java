package mkaflowski.mediastylepalette;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

/**
 * Stand-in for the media-style-palette library (not served by Maven Central): derives a
 * notification-style background colour and a readable text colour from artwork, with
 * androidx.palette.
 */
public class MediaNotificationProcessor {

    /** The least contrast (WCAG) a palette colour needs to be used as text. */
    private static final double MIN_CONTRAST = 4.5;

    private final int backgroundColor;
    private final int primaryTextColor;

    public MediaNotificationProcessor(Context context, Drawable drawable) {
        this(context, toBitmap(drawable));
    }

    public MediaNotificationProcessor(Context context, Bitmap bitmap) {
        Palette palette = Palette.from(bitmap).generate();
        Palette.Swatch dominant = palette.getDominantSwatch();
        backgroundColor = dominant != null ? dominant.getRgb() : Color.WHITE;

        // The artwork colour that stands out most against the background, if it is readable;
        // otherwise white or black, whichever suits the background.
        int text = ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
        double best = MIN_CONTRAST;
        for (Palette.Swatch swatch : palette.getSwatches()) {
            double contrast = ColorUtils.calculateContrast(swatch.getRgb(), backgroundColor);
            if (contrast >= best) {
                best = contrast;
                text = swatch.getRgb();
            }
        }
        primaryTextColor = text;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
