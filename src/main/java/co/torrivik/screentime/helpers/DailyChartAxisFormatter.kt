package co.torrivik.screentime.helpers

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

/**
 * Axis formatter that labels the Daily Usage bars with the hour in 12-hour format and AM/PM.
 */
internal val DailyChartAxisFormatter = IAxisValueFormatter { value: Float, axis: AxisBase ->
    val hourOfDay = if (value.toInt() == 0 || value.toInt() == 24)
        // Fractions are truncated, so 13.7 becomes 13. Midnight at either end of the day (0 or 24)
        // is shown as hour 12.
        12 else value.toInt()
    val amPmHour = if (value.toInt() == 0 || value.toInt() == 24)
        // Both 0 and 24 pass 0 to the AM/PM label.
        0 else value.toInt()
    DateHelper.addZero(DateHelper.get12HoursFormat(hourOfDay)) + "\n" + DateHelper.getAmPmLabel(amPmHour)
}
