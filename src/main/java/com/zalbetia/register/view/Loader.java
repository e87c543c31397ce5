/*
 * Ties a LoaderView to the View lifecycle. Visibility changes start or stop it, size changes pass
 * it the new bounds, and onDraw hands it the canvas. Its reDraw callbacks invalidate this view so
 * that onDraw runs again. In this class, start is only called from setVisibility(VISIBLE).
 */
package com.zalbetia.register.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zalbetia.register.callback.InvalidateListener;
import com.zalbetia.register.type.LoaderView;
import com.zalbetia.register.util.LoaderGenerator;

/** Shows a LoaderView (a Worm) that moves while the Loader is visible. */
public class Loader extends View implements InvalidateListener {

    private final LoaderView loaderView;

    public Loader(Context context) {
        this(context, null);
    }

    public Loader(Context context, AttributeSet attrs) {
        super(context, attrs);
        loaderView = LoaderGenerator.generateLoaderView(0);
        loaderView.setInvalidateListener(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            loaderView.start();
        } else {
            loaderView.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping on detach keeps the animator from invalidating a view that has left the window.
        loaderView.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loaderView.setSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        loaderView.draw(canvas);
    }

    @Override
    public void reDraw() {
        invalidate();
    }
}
