package co.torrivik.screentime.helpers

/**
 * No-op callback used by the Daily Unlock chart.
 */
internal val DailyChartUnlockEmptyAction: () -> Unit = { }
