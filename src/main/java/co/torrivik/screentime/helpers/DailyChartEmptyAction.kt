package co.torrivik.screentime.helpers

/**
 * No-op callback used by the Daily Usage chart.
 */
internal val DailyChartEmptyAction: () -> Unit = { }
