package co.torrivik.screentime.helpers

/**
 * No-op callback used by the Monthly Unlock chart.
 */
internal val MonthlyChartUnlockEmptyAction: () -> Unit = { }
