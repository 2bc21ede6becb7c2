// Stand-in for MPAndroidChart (com.github.mikephil.charting): a plain bar chart view. It keeps the data,
// axes, legend, description, x-axis renderer and selection listener the app sets; onDraw draws the bars
// (stacked segments in their data set's colours), the value texts through each data set's formatter and
// the x labels through the x-axis renderer. A tap reports the bar under it. It neither animates nor
// zooms. getChartBitmap() returns the chart drawn into a bitmap.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Unlike MPAndroidChart, the legend, the description and both y axes are kept but never drawn. The
 * margins are a fixed 8 dp rather than sized to fit labels. Every bar is placed through the
 * left-axis transformer, whichever axis its data set depends on.
 */
public class BarChart extends View {

    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    private Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private BarData mData;
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mDrawValueAboveBar = true;
    private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /** Drops the data; the chart shows no bars until new data is set. */
    public void clear() {
        mData = null;
        invalidate();
    }

    /** The stand-in does not animate: the bars are redrawn at full height. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Lets the parent view handle scrolling again. */
    public void enableScroll() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /** Kept only: the whole range is always shown, so there is nothing to drag. */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    // The stand-in never zooms, so the zoom switches below have nothing to change.

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** The chart drawn into a new bitmap of the view's size (100 x 100 while not laid out). */
    public Bitmap getChartBitmap() {
        int width = getWidth() > 0 ? getWidth() : 100;
        int height = getHeight() > 0 ? getHeight() : 100;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, whereas the library draws its no-data text.
        if (mData == null) {
            return;
        }
        float offset = Utils.convertDpToPixel(8f);
        float top = offset;
        if (mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            top += mXAxis.getTextSize() * 1.5f;
        }
        mViewPortHandler.setContentRect(offset, top, getWidth() - offset, getHeight() - offset);

        // Ranges: the x range pads the outer bars by half a bar, the y range starts at zero.
        float halfBar = mData.getBarWidth() / 2f;
        float xMin = 0f;
        float xMax = 0f;
        float yMin = 0f;
        float yMax = 0f;
        boolean first = true;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int j = 0; set != null && j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                xMin = first ? e.getX() : Math.min(xMin, e.getX());
                xMax = first ? e.getX() : Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
                first = false;
            }
        }
        // Half a bar of padding is always added at both ends, which the library does only after
        // setFitBars(true). No extra space is added above the tallest bar either, unlike the
        // library's default top spacing.
        mXAxis.calculate(xMin - halfBar, xMax + halfBar);
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        float xRange = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), xRange,
                mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), xRange,
                mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum(), mAxisRight.getAxisMinimum());

        mXAxisRenderer.renderGridLines(canvas);
        mXAxisRenderer.renderAxisLine(canvas);

        canvas.save();
        canvas.clipRect(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(),
                mViewPortHandler.contentRight(), mViewPortHandler.contentBottom());
        for (IBarDataSet set : mData.getDataSets()) {
            for (int j = 0; set != null && j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float[] vals = e.getYVals();
                if (vals == null) {
                    drawBar(canvas, e.getX(), 0f, e.getY(), set.getColor(j));
                } else {
                    float base = 0f;
                    for (int k = 0; k < vals.length; k++) {
                        drawBar(canvas, e.getX(), base, base + vals[k], set.getColor(k));
                        base += vals[k];
                    }
                }
            }
        }
        canvas.restore();

        drawValues(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
    }

    private void drawBar(Canvas canvas, float x, float fromY, float toY, int color) {
        float halfBar = mData.getBarWidth() / 2f;
        float[] pts = {x - halfBar, fromY, x + halfBar, toY};
        mLeftAxisTransformer.pointValuesToPixel(pts);
        mRenderPaint.setColor(color);
        canvas.drawRect(pts[0], Math.min(pts[1], pts[3]), pts[2], Math.max(pts[1], pts[3]), mRenderPaint);
    }

    /** Each bar's total, through its data set's formatter, above the bar or just inside its top. */
    private void drawValues(Canvas canvas) {
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        float gap = Utils.convertDpToPixel(4f);
        // Values from every data set are drawn at a fixed 9 dp size. There is no check of the
        // set's draw-values switch or of the library's limit on visible entries.
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            IBarDataSet set = mData.getDataSets().get(i);
            for (int j = 0; set != null && j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, i, mViewPortHandler);
                if (text == null || text.isEmpty()) {
                    continue;
                }
                float[] pt = {e.getX(), e.getY()};
                mLeftAxisTransformer.pointValuesToPixel(pt);
                float y = mDrawValueAboveBar ? pt[1] - gap : pt[1] + gap + mValuePaint.getTextSize();
                mValuePaint.setColor(set.getValueTextColor());
                canvas.drawText(text, pt[0], y, mValuePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        // A tap reports a selection but draws no highlight. Tapping the same bar again reports it
        // again, instead of clearing the selection as the library does.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectBarAt(event.getX());
        }
        return true;
    }

    /** Tells the listener which bar covers the pixel column px, or that none does. */
    private void selectBarAt(float px) {
        if (mSelectionListener == null) {
            return;
        }
        float x = mLeftAxisTransformer.pixelToValueX(px);
        float halfBar = mData.getBarWidth() / 2f;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            IBarDataSet set = mData.getDataSets().get(i);
            for (int j = 0; set != null && j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - x) <= halfBar) {
                    mSelectionListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), i));
                    return;
                }
            }
        }
        mSelectionListener.onNothingSelected();
    }
}
