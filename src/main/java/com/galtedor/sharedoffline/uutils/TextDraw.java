/*
 * Text is always painted white, anti-aliased and centred on its x position. The builder's width,
 * height and font size start at -1 and are copied into the drawable in buildRoundRect, so later
 * changes to the builder leave drawables already built unchanged.
 */
package com.galtedor.sharedoffline.uutils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A rounded rectangle of one colour with a centred text, made through its builder.
 */
public class TextDraw extends ShapeDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width, height, fontSize;

    private TextDraw(Builder builder, String text, int color, int radius) {
        super(new RoundRectShape(radii(radius), null, null));
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        getPaint().setColor(color);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * RoundRectShape takes an x and a y radius for each of the four corners, so all eight are set
     * to the same value.
     */
    private static float[] radii(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // A font size of -1 or 0 scales the text to half the smaller side of the bounds: bounds of
        // 96 by 64 give 32.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
        // ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline until the glyphs sit centred: an ascent of -30 and a descent of 8 put the
        // baseline 11 below the centre.
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Stays -1 unless width was set, which by the Drawable contract means the drawable has no
        // intrinsic width.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int width = -1, height = -1, fontSize = -1;

        /**
         * beginConfig and endConfig return the builder unchanged and only allow a chained call
         * style.
         */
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

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDraw buildRoundRect(String text, int color, int radius) {
            return new TextDraw(this, text, color, radius);
        }
    }
}
