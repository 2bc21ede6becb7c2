/*
 * Extends the chart library's X-axis renderer so each axis label is drawn on two lines. The
 * library calls drawLabel for each label it draws. The override splits the label text on newline
 * characters and draws the first two pieces at the same x, one text height apart.
 */
package co.torrivik.screentime.helpers

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

class CustomXAxisRenderer(viewPortHandler: ViewPortHandler?, xAxis: XAxis?, trans: Transformer?) :
    XAxisRenderer(viewPortHandler, xAxis, trans) {

    override fun drawLabel(
        c: Canvas?,
        formattedLabel: String,
        x: Float,
        y: Float,
        anchor: MPPointF?,
        angleDegrees: Float
    ) {


        // Draws the label as two lines, the second one below the first
        val line = formattedLabel.split("\n".toRegex()).toTypedArray()
        // The first line is drawn at the position, anchor and angle the library passed in, as a
        // one-line label would be.
        Utils.drawXAxisValue(c, line[0], x, y, mAxisLabelPaint, anchor, angleDegrees);


        // The second line moves down by the paint's text size, so 12 px text puts it 12 px lower.
        // Every label must contain a newline, because without one line[1] is out of range.
        Utils.drawXAxisValue(
            c, line[1], x, y + mAxisLabelPaint.textSize,
            mAxisLabelPaint, anchor, angleDegrees
        );

    }

}
