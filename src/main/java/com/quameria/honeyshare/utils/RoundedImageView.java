/*
 * Clips the ImageView's ordinary drawing to a circle centred in the view and sized by its shorter
 * side, rebuilding the clip on each draw.
 */
package com.quameria.honeyshare.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the largest circle that fits its bounds.
 */
public class RoundedImageView extends ImageView {
    private final Path clipPath = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200×120 view gives radius 60, a circle centred at (100, 60) that touches the top and
        // bottom edges.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // save and restore keep the clip from reaching drawing done after this view.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
