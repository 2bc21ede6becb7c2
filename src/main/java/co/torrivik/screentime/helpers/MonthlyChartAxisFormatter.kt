package co.torrivik.screentime.helpers

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

/**
 * Axis formatter that labels the first 30 bars of the Monthly Usage chart with their day.
 * Later positions get an empty label.
 */
internal val MonthlyChartAxisFormatter = IAxisValueFormatter { value: Float, axis: AxisBase ->
    if (value.toInt() < 30)
        // Only positions 0 to 29 get a label. Spaces become line breaks so the day label stacks
        // under its bar.
        getDayLabelMonth(value.toInt()).replace(" ", "\n")
    else
        ""
}
