package co.torrivik.screentime.helpers

/**
 * No-op callback used by the Weekly Usage chart.
 */
internal val WeeklyChartEmptyAction: () -> Unit = { }
