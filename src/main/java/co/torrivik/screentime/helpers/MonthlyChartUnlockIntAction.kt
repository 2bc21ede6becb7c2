package co.torrivik.screentime.helpers

/**
 * No-op callback taking an index, used by the Monthly Unlock chart.
 */
internal val MonthlyChartUnlockIntAction: (Int) -> Unit = { value: Int -> }
