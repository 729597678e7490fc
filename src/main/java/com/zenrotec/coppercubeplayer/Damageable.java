package com.zenrotec.coppercubeplayer;

/**
 * Contract for pointer and view state and the quit request; no behaviour is defined here.
 */
public interface Damageable {
    public void requestQuit();
    public boolean isPointerDown();
    public int getPressX();
    public int getPressY();
    public boolean isPointerDirty();
    public int getPointerX();
    public int getPointerY();
    public void resetPressPoint();
    public int getViewWidth();
    public int getViewHeight();
}
