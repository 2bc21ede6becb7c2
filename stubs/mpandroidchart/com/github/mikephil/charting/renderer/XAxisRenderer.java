// Stand-in for MPAndroidChart (com.github.mikephil.charting): draws the x axis line, grid lines and
// labels; each label is the axis formatter's text, drawn through drawLabel so subclasses can change
// how one label is drawn.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {

    protected ViewPortHandler mViewPortHandler;
    protected XAxis mXAxis;
    protected Transformer mTrans;
    protected Paint mAxisLabelPaint;
    protected Paint mLinePaint;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint = new Paint();
        // Fixed gray here; the library colours axis and grid lines from the axis settings.
        mLinePaint.setColor(Color.GRAY);
    }

    /** Pixel x of each labelled axis value. */
    private float[] labelPixels(float[] values) {
        float[] pts = new float[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            pts[i * 2] = values[i];
        }
        mTrans.pointValuesToPixel(pts);
        return pts;
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        float top = mViewPortHandler.contentTop();
        c.drawLine(mViewPortHandler.contentLeft(), top, mViewPortHandler.contentRight(), top, mLinePaint);
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        float[] pts = labelPixels(mXAxis.getLabelValues());
        for (int i = 0; i < pts.length; i += 2) {
            c.drawLine(pts[i], mViewPortHandler.contentTop(), pts[i], mViewPortHandler.contentBottom(), mLinePaint);
        }
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        // A fixed 4 dp; the library uses the axis's y offset.
        float gap = Utils.convertDpToPixel(4f);
        float y;
        MPPointF anchor;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE) {
            y = mViewPortHandler.contentTop() + gap;
            anchor = new MPPointF(0.5f, 0f);
        } else {
            y = mViewPortHandler.contentTop() - gap;
            anchor = new MPPointF(0.5f, 1f);
        }
        float[] values = mXAxis.getLabelValues();
        float[] pts = labelPixels(values);
        IAxisValueFormatter formatter = mXAxis.getValueFormatter();
        for (int i = 0; i < values.length; i++) {
            // Rotation is always 0 here; the library passes the axis's label rotation angle.
            drawLabel(c, formatter.getFormattedValue(values[i], mXAxis), pts[i * 2], y, anchor, 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor,
                             float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
