package co.torrivik.screentime.helpers

/**
 * No-op callback taking an index, used by the Monthly Usage chart.
 */
internal val MonthlyChartIntAction: (Int) -> Unit = { value: Int -> }
