package co.torrivik.screentime.helpers

/**
 * No-op callback used by the Monthly Usage chart.
 */
internal val MonthlyChartEmptyAction: () -> Unit = { }
