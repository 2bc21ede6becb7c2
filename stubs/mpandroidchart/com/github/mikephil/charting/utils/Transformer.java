// Stand-in for MPAndroidChart (com.github.mikephil.charting): maps chart values (x, y) to pixels in the
// view port handler's content area for the axis ranges set by the chart, and a pixel x back to a value.
package com.github.mikephil.charting.utils;

public class Transformer {

    protected final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f;
    private float mXRange = 1f;
    private float mYMin = 0f;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXMin = xChartMin;
        mXRange = deltaX > 0f ? deltaX : 1f;
        mYMin = yChartMin;
        mYRange = deltaY > 0f ? deltaY : 1f;
    }

    /** Turns the (x, y) value pairs in pts into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        float width = mViewPortHandler.contentRight() - mViewPortHandler.contentLeft();
        float height = mViewPortHandler.contentBottom() - mViewPortHandler.contentTop();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - mXMin) / mXRange * width;
            pts[i + 1] = mViewPortHandler.contentBottom() - (pts[i + 1] - mYMin) / mYRange * height;
        }
    }

    public float pixelToValueX(float px) {
        float width = mViewPortHandler.contentRight() - mViewPortHandler.contentLeft();
        if (width <= 0f) {
            return mXMin;
        }
        return mXMin + (px - mViewPortHandler.contentLeft()) / width * mXRange;
    }
}
