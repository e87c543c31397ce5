/*
 * Draws a worm of five circles, each fainter and smaller than the one ahead of it, whose head
 * sweeps left to right while the body rides a sine wave. start builds one repeating 1.5-second
 * animator whose updates store progress and ask the listener to redraw. draw then lays out the
 * circles from progress and the size given by setSize, which must come first or every coordinate
 * collapses to zero.
 */
package com.zalbetia.register.type;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalbetia.register.callback.InvalidateListener;

/** A worm of a few circles that crawls across the view along a wave. */
public class Worm implements LoaderView {

    private static final int PARTS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private InvalidateListener invalidateListener;
    private ValueAnimator animator;
    private int width, height;
    private float progress;

    public Worm() {
        paint.setColor(Color.rgb(63, 81, 181));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void start() {
        // The animator is built once, and a second start while it runs does nothing.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    if (invalidateListener != null) {
                        invalidateListener.reDraw();
                    }
                }
            });
        }
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius fits the wave inside the height and all parts inside the width. For example,
        // 300x100 gives min(25, 10)=10 and an amplitude of 40, and at progress 0.5 the head sits
        // at 10+280*0.5=150.
        float radius = Math.min(height / 4f, width / (PARTS * 6f));
        float amplitude = height / 2f - radius;
        float head = radius + (width - 2 * radius) * progress;
        for (int i = 0; i < PARTS; i++) {
            // Each part trails the previous one by 1.5 radii and stops at the left edge. With the
            // numbers above, part 2 sits at x=120 with alpha 185 and radius 8.
            float x = Math.max(radius, head - i * radius * 1.5f);
            // progress*2 gives two wave periods per sweep, and the 0.12 lag per part makes the
            // body ripple behind the head.
            double phase = 2 * Math.PI * (progress * 2 - i * 0.12);
            float y = height / 2f + (float) Math.sin(phase) * amplitude;
            paint.setAlpha(255 - i * 35);
            canvas.drawCircle(x, y, radius * (1 - i * 0.1f), paint);
        }
    }
}
