// Stand-in for MPAndroidChart (com.github.mikephil.charting): a point of two floats; as a label anchor
// it is the fraction of the text's width (x) and height (y) that sits at the drawing point.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
