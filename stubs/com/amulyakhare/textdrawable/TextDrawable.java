package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the TextDrawable library (not served by Maven Central): a Drawable that draws a
 * short text, centred, on a solid rectangle, circle or rounded rectangle.
 */
public class TextDrawable extends Drawable {

    private static final int RECT = 0;
    private static final int ROUND = 1;
    private static final int ROUND_RECT = 2;

    private final String text;
    private final int shape;
    private final float radius;
    private final int width;
    private final int height;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color, int shape, float radius) {
        this.text = text;
        this.shape = shape;
        this.radius = radius;
        width = builder.width;
        height = builder.height;
        shapePaint.setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        if (shape == ROUND) {
            canvas.drawOval(rect, shapePaint);
        } else if (shape == ROUND_RECT) {
            canvas.drawRoundRect(rect, radius, radius, shapePaint);
        } else {
            canvas.drawRect(rect, shapePaint);
        }
        // Half the shorter side; the baseline is moved so the glyphs sit in the vertical middle.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** The configured width, or -1 (no intrinsic size: the drawable fills its bounds). */
    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Builds TextDrawables of one configured size and text colour. */
    public interface IShapeBuilder {

        TextDrawable buildRect(String text, int color);

        TextDrawable buildRound(String text, int color);

        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    public static class Builder implements IShapeBuilder {

        private int width = -1;
        private int height = -1;
        private int textColor = 0xffffffff;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color, RECT, 0);
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color, ROUND, 0);
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(this, text, color, ROUND_RECT, radius);
        }
    }
}
