package com.zalbetia.register.type;

import android.graphics.Canvas;

import com.zalbetia.register.callback.InvalidateListener;

/** A drawing that a Loader shows and redraws while it moves. */
public interface LoaderView {
    void setInvalidateListener(InvalidateListener invalidateListener);

    void setSize(int width, int height);

    void start();

    void stop();

    void draw(Canvas canvas);
}
