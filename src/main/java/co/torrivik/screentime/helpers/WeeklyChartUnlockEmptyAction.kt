package co.torrivik.screentime.helpers

/**
 * No-op callback used by the Weekly Unlock chart.
 */
internal val WeeklyChartUnlockEmptyAction: () -> Unit = { }
