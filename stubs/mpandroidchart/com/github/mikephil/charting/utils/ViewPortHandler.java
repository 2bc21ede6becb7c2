// Stand-in for MPAndroidChart (com.github.mikephil.charting): the area of the chart view, in pixels,
// in which the bars are drawn.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;

    public void setContentRect(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = Math.max(left, right);
        mBottom = Math.max(top, bottom);
    }

    public float contentLeft() {
        return mLeft;
    }

    public float contentTop() {
        return mTop;
    }

    public float contentRight() {
        return mRight;
    }

    public float contentBottom() {
        return mBottom;
    }
}
