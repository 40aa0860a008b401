/*
 * Text span that measures and draws its text with a given Typeface object, optionally in a given
 * color, instead of by font family name. Measuring and drawing get the same paint changes, so the
 * laid-out width matches the drawn glyphs.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Typeface span with extra functionality
 */
public class ColoredTypefaceSpan extends TypefaceSpan {
    private final Typeface mTypeface;
    private final int mColor;

    public ColoredTypefaceSpan(Typeface typeface) {
        // The family name passed to the parent is never used, because both update methods replace
        // the parent's behaviour.
        super("");
        mTypeface = typeface;
        mColor = 0;
    }

    public ColoredTypefaceSpan(Typeface typeface, int color) {
        super("");
        mTypeface = typeface;
        mColor = color;
    }

    private void applyCustomTypeFace(Paint paint) {
        // Zero means no color, so the text keeps its own color; a fully transparent color value of
        // 0 cannot be applied.
        if (mColor != 0) {
            paint.setColor(mColor);
        }
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyCustomTypeFace(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint);
    }
}
