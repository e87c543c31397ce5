/*
 * Declares a single no-argument, no-result callback named reDraw for implementers.
 */
package com.zalbetia.register.callback;

public interface InvalidateListener {
    void reDraw();
}
