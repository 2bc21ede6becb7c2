package co.torrivik.screentime.helpers

/**
 * No-op callback taking an index, used by the Weekly Usage chart.
 */
internal val WeeklyChartIntAction: (Int) -> Unit = { value: Int -> }
