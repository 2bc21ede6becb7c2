package co.torrivik.screentime.helpers

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

/**
 * Axis formatter that labels the seven bars of the Weekly Usage chart with their day.
 * Later positions get an empty label.
 */
internal val WeeklyChartAxisFormatter = IAxisValueFormatter { value: Float, axis: AxisBase ->
    if (value.toInt() < 7)
        // Only positions 0 to 6 get a label. A position like 3.9 is truncated to 3.
        getDayLabel(value.toInt())
    else
        ""
}
