package co.torrivik.screentime.helpers

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Value formatter that hides the labels above the Daily Unlock bars.
 */
internal val DailyChartUnlockValueFormatter = IValueFormatter { value: Float, entry: Entry, dataSetIndex: Int,
                                                          viewPortHandler: ViewPortHandler ->
    return@IValueFormatter ""
}
