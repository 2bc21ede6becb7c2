/*
 * Builds the screen-time bar charts: daily, weekly and monthly views of app usage time and of
 * unlock counts, plus the colors, axis labels and touch settings they share. Each set* function
 * hands executeAsyncTask a doInInBackground block that gathers figures into BarEntry lists with a
 * running maximum and sum, and an onPostExecute block that configures the axes, attaches the data
 * and reports totals through OnChartPreparedListener. The two blocks share state through local
 * variables captured by both lambdas, so the data set and totals have to be filled before the post
 * block reads them. Usage views stack one segment per top app, and unlock views draw one plain bar
 * per slot.
 */
package co.torrivik.screentime.helpers

import com.github.mikephil.charting.utils.ColorTemplate
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import co.torrivik.screentime.R
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.OfflineStats
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.renderer.XAxisRenderer

/**
 * Helper class containing chart related settings.
 */
class ChartHelper {

    /**
     * The setters are private, so these values can change only inside the companion, and the
     * functions below read them as fixed settings.
     */
    companion object {
        /**
         * Number of apps shown in the chart.
         */
        var NUMBER_OF_APPS_IN_CHART: Int = 3
            private set

        /**
         * First color of the chart.
         */
        var CHART_COLOR_1: String = "#047aff"
            private set

        /**
         * Second color of the chart.
         */
        var CHART_COLOR_2: String = "#4ac1e1"
            private set

        /**
         * Third color of the chart.
         */
        var CHART_COLOR_3: String = "#bbd3dd"
            private set

        /**
         * Fourth color of the chart.
         */
        var CHART_COLOR_4: String = "#dda16b"
            private set

        /**
         * Built once when the companion is initialized, by parsing the four hex strings with
         * ColorTemplate.rgb. Reassigning a color string later would not update this array.
         */
        val CHART_COLORS: IntArray = intArrayOf(
            ColorTemplate.rgb(CHART_COLOR_1),
            ColorTemplate.rgb(CHART_COLOR_2),
            ColorTemplate.rgb(CHART_COLOR_3),
            ColorTemplate.rgb(CHART_COLOR_4)
        )
    }
}

/**
 * Fills a stacked daily chart with 25 hourly bars, each split among the day's top apps and
 * measured in hours. When forChart is true, the chart is also rendered at a fixed size and its
 * bitmap is passed to the listener. The listener always gets 0 as the average and the day's total
 * milliseconds as the sum.
 */
fun setDailyChart(
    chart: BarChart,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    onChartPreparedListener: OnChartPreparedListener,
    forChart: Boolean = false,
    chartListener: OnChartValueSelectedListener
) {
    // The background block writes these and the post block reads them. If the background block
    // throws early, the post block sees an empty list and zeros.
    val dataSets: MutableList<IBarDataSet> = ArrayList()
    var maxTime: Long = 0
    var sumTime: Long = 0
    executeAsyncTask(
        lifecycleScope,
        onPreExecute = {
            // UI operations before background task
        },
        doInInBackground = {
            try {
                val barEntries1: MutableList<BarEntry> = ArrayList()
                var minusHoursForWholeDay = UsageStatisticsHelper.getMinusHourForWholeDay()
                // The ranking window runs from minusHoursForWholeDay hours back to offset 0. Every
                // hourly bar therefore uses the same top apps, in the same order.
                val calendarMostUsedStart =
                    UsageStatisticsHelper.getCalendarOneDay(minusHoursForWholeDay, "mostUsedStart")
                val calendarMostUsedEnd = UsageStatisticsHelper.getCalendarOneDay(0, "mostUsedEnd")
                // Takes the top NUMBER_OF_APPS_IN_CHART apps, largest first. Their order decides
                // which stack segment, and so which color, each app gets in every bar.
                val mostUsedApps = getHourlyPreciseUsageStatisticsApps(
                    calendarMostUsedStart, calendarMostUsedEnd, context,
                    OfflineStats.OFFLINE_STATS_TYPE_CHART_MOST_USED_DAY.toString(),
                    ChartHelper.NUMBER_OF_APPS_IN_CHART,
                    SORT_BY_NUMERIC
                )
                // Covers the same window with no limit. It feeds only the totals below, not the
                // bars, and uses its own offline-stats key.
                val appsList = getHourlyPreciseUsageStatisticsApps(
                    calendarMostUsedStart, calendarMostUsedEnd, context,
                    OfflineStats.OFFLINE_STATS_TYPE_CHART_ALL_APPS_DAY.toString(),
                    UsageStatisticsHelper.NO_LIMIT,
                    SORT_BY_NUMERIC
                )
                // Each entry from getDailyValues is one hour holding one value per top app.
                barEntries1.addAll(
                    getDailyValues(
                        context,
                        minusHoursForWholeDay,
                        mostUsedApps,
                        OfflineStats.OFFLINE_STATS_TYPE_CHART_DAILY_VALUES_DAY.toString()
                    )
                )
                // The set label is empty because the legend is switched off in the post block.
                val set1 = BarDataSet(barEntries1, "")
                set1.setDrawIcons(false)
                // There are three colors, one per stack position, so the first, second and third
                // most-used apps get CHART_COLOR_1, 2 and 3 in every bar.
                val colors = getChartColors()
                set1.setColors(*colors)
                // The empty string keeps numbers off the stacked segments.
                set1.valueFormatter = IValueFormatter { _, _, _, _ -> "" }
                dataSets.add(set1)
                // sumTime adds every app's millisUsed for the day, and maxTime keeps the largest
                // single app. For example, apps at 3,600,000 and 1,800,000 ms give a sum of
                // 5,400,000 and a max of 3,600,000.
                for (appModel in appsList) {
                    sumTime += appModel.millisUsed
                    if (maxTime < appModel.millisUsed) {
                        maxTime = appModel.millisUsed
                    }
                }
            } catch (e: Exception) {
                // The exception is only printed, and dataSets and the totals keep whatever they
                // held when it was thrown.
                e.printStackTrace()
            }
        },
        onPostExecute = {
            try {
                val left = chart.axisLeft
                // The left axis is hidden, but its minimum and maximum still set the vertical
                // scale of the bars.
                left.isEnabled = false
                left.setDrawAxisLine(false)
                left.setDrawAxisLine(false)
                left.setDrawGridLines(false)
                // Converts maxTime from milliseconds to hours and adds 6 hours of headroom. For
                // example, 7,200,000 ms gives 2 + 6 = 8.
                left.axisMaximum = maxTime.toFloat() / 1000 / 60 / 60 + 6
                left.axisMinimum = 0f
                left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
                val right = chart.axisRight
                right.isEnabled = false
                right.setDrawAxisLine(false)
                right.setDrawGridLines(false)
                val xAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.TOP_INSIDE
                xAxis.valueFormatter = DailyChartAxisFormatter
                // The axis spans hours 0 to 23.
                xAxis.axisMaximum = 23f
                xAxis.axisMinimum = 0f
                xAxis.textSize = 12f
                xAxis.textColor = ContextCompat.getColor(context, R.color.textColor)
                // The count is forced, so exactly 10 labels are spread evenly over 0..23, about
                // 2.56 apart. The formatter truncates, giving "12\nAM", "02\nAM", "05\nAM" and so on.
                xAxis.setLabelCount(10, true)
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(false)

                //chart setup
                val legend = chart.legend
                // modify the legend ...
                legend.isEnabled = false

                // An empty Description replaces the library's default description text.
                val description: Description = Description()
                description.setText("")
                chart.description = description
                val data = BarData(dataSets)
                // Each bar takes 0.45 of the one-unit spacing between x values, which leaves a gap
                // between hours.
                data.barWidth = 0.45f
                chart.setData(data)
                // Grows the bars upward over 1000 ms at a constant rate.
                chart.animateY(1000, Easing.EasingOption.Linear)
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(
                        chart.viewPortHandler, chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT)
                    )
                )
                chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))
                chart.invalidate()
                // For a bitmap, the chart is measured at exactly 3000 by 1000 pixels and laid out
                // from the origin. This gives it a size of its own before chartBitmap is read.
                if (forChart) {
                    chart.measure(
                        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
                    )
                    chart.layout(0, 0, chart.measuredWidth, chart.measuredHeight)
                    Thread.sleep(1000)
                    Thread.sleep(1000)
                    onChartPreparedListener.onChartBitmapGenerated(chart.chartBitmap)
                }
                // Daily usage reports 0 as the average and the summed milliseconds of all apps as
                // the total.
                onChartPreparedListener.onAverageUsageCalculated(0, sumTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    )
}

/**
 * Fills a daily chart of unlock counts for today's date from the unlock log, with one plain bar
 * per hour and whole-number labels above the bars. The listener gets 0 and the day's total
 * unlocks.
 */
fun setDailyChartUnlock(
    chart: BarChart,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    onChartPreparedListener: OnChartPreparedListener,
    chartListener: OnChartValueSelectedListener
) {
    val dataSets: MutableList<IBarDataSet> = ArrayList()
    var maxCount: Long = 0
    var sumCount: Long = 0
    executeAsyncTask(
        lifecycleScope,
        onPreExecute = {
            // UI operations before background task
        },
        doInInBackground = {
            try {
                val barEntries1: MutableList<BarEntry> = ArrayList()

                // The log is opened, queried by today's date as DateHelper.formatDate renders the
                // current time, and closed before any bar is built.
                val unlockDBHelper = DBHelper(context)
                unlockDBHelper.openDb()
                val todayDate = DateHelper.formatDate(System.currentTimeMillis())
                val todayData = unlockDBHelper.get_logByToday(todayDate)
                unlockDBHelper.closeDb()
                // Produces 25 entries, x = 0 to 24, one per hour slot. Hours with no record get a
                // 0 bar.
                for (hour in 0..24) {
                    // Find the count for the current hour
                    var count = 0
                    for (data in todayData) {
                        // Only the first record for an hour sets the bar. A second record for the
                        // same hour is skipped here but is still added to sumCount below.
                        if (data.hour == hour) {
                            count = data.count
                            break
                        }
                    }

                    // Add the (hour, count) pair to the entries list
                    barEntries1.add(BarEntry(hour.toFloat(), count.toFloat()))
                }

                // Set the BarEntries to the chart
                val set1 = BarDataSet(barEntries1, "")
                set1.setDrawIcons(false)
                // One color covers the whole set, since each bar holds a single value.
                set1.setColors(context.getResources().getColor(R.color.Lightblue))
                // Shows each count as a whole number, so 7.0 becomes "7".
                set1.valueFormatter = IValueFormatter { value, _, _, _ -> value.toInt().toString() }
                dataSets.add(set1)
                // Here the totals are unlock counts, not milliseconds. maxCount is the busiest
                // hour's count and sumCount is the count for the whole day.
                for (unlockRecord in todayData) {
                    sumCount += unlockRecord.count
                    if (maxCount < unlockRecord.count) {
                        maxCount = unlockRecord.count.toLong()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onPostExecute = {
            try {
                // This runs first because setupChart calls chart.clear(). Running it after setData
                // would wipe the new data.
                setupChart(chart, chartListener)
                val left = chart.axisLeft
                left.isEnabled = false
                left.setDrawAxisLine(false)
                left.setDrawAxisLine(false)
                left.setDrawGridLines(false)
                left.axisMinimum = 0f
                // Adds headroom of 6 unlocks. A busiest hour of 10 gives an axis top of 16.
                left.axisMaximum = (maxCount + 6).toFloat()
                left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
                // Prints each count above its bar, in the white value text color set further down.
                chart.setDrawValueAboveBar(true)
                val right = chart.getAxisRight()
                right.isEnabled = false
                right.setDrawAxisLine(false)
                right.setDrawGridLines(false)
                val xAxis = chart.getXAxis()
                xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE)
                xAxis.setValueFormatter(DailyChartUnlockAxisFormatter)
                xAxis.axisMaximum = 23f
                xAxis.axisMinimum = 0f
                xAxis.textSize = 12f
                xAxis.textColor = ContextCompat.getColor(context, R.color.textColor)
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(false)
                xAxis.setLabelCount(10, true)
                //chart setup
                val legend = chart.legend
                // modify the legend ...
                legend.isEnabled = false
                val description: Description = Description()
                description.setText("")
                chart.description = description
                val data = BarData(dataSets)
                data.setValueTextColor(Color.WHITE)
                data.barWidth = 0.45f
                chart.setData(data)
                chart.animateY(1000, Easing.EasingOption.Linear)
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(
                        chart.viewPortHandler, chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT)
                    )
                )
                chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))
                chart.invalidate()
                // Reports 0 as the average and the day's summed unlocks as the total.
                onChartPreparedListener.onAverageUsageCalculated(0, sumCount)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    )
}

// Helper method to get the daily values
fun getDailyValues(
    context: Context,
    minusHoursForWholeDay: Int,
    mostUsedApps: List<AppModel>,
    offlineType: String
): ArrayList<BarEntry> {
    // Starts at minusHoursForWholeDay and counts down one hour per bar, so bar x covers offsets
    // minusHoursForWholeDay - x to minusHoursForWholeDay - x - 1. With 24, bar 0 spans offsets 24
    // to 23 and bar 24 spans 0 to -1.
    var minusHours = minusHoursForWholeDay
    val values: ArrayList<BarEntry> = ArrayList()
    var x = 0
    // This makes 25 passes, x = 0..24. Each pass moves the window by one hour, because
    // minusHours is decremented and the start and end offsets differ by one.
    while (x < 25) {
        val slotStart =
            UsageStatisticsHelper.getCalendarOneDay(minusHours, "start")
        val slotEnd =
            UsageStatisticsHelper.getCalendarOneDay(minusHours - 1, "end")
        // Each slot gets its own offline-stats key, made of the base key with the bar index
        // appended, so bar 3 uses the base followed by 3.
        val slotApps = getHourlyPreciseUsageStatisticsApps(
            slotStart, slotEnd, context,
            offlineType + x,
            UsageStatisticsHelper.NO_LIMIT,
            SORT_BY_NUMERIC
        )
        // Holds one zero per top app, so every entry has the same number of stack values even when
        // an app was idle in that hour.
        val currentTimes = ArrayList<Float>()
        for (i in mostUsedApps.indices) {
            currentTimes.add(0f)
        }
        // Apps are matched by package name, and a top app missing from the slot keeps 0.
        // Milliseconds become hours, so 1,800,000 ms gives 0.5.
        for (i in mostUsedApps.indices) {
            val mostUsedApp = mostUsedApps[i]
            for (timeApp in slotApps) {
                if (mostUsedApp.packageName == timeApp.packageName) {
                    currentTimes[i] = timeApp.millisUsed.toFloat() / 1000f / 60f / 60f
                    break
                }
            }
        }
        // A float array makes a stacked bar whose segments follow mostUsedApps order.
        values.add(BarEntry(x.toFloat(), currentTimes.toFloatArray()))
        minusHours--
        x++
    }
    return values
}

/**
 * Fills a stacked weekly chart of seven daily bars, each split among the week's top apps in hours.
 * It reports the per-day average and the week's total, both in milliseconds.
 */
fun setWeeklyChart(
    chart: BarChart,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    onAverageUsageCalculatedListener: OnChartPreparedListener,
    chartListener: OnChartValueSelectedListener
) {
    val dataSets: MutableList<IBarDataSet> = ArrayList()
    var maxTime: Long = 0
    var sumTime: Long = 0
    var averageTime: Long = 0
    executeAsyncTask(
        lifecycleScope,
        onPreExecute = {
            // UI operations before background task
        },
        doInInBackground = {
            try {
                val dailyTotals: MutableList<Long> = ArrayList()
                val barEntries1: MutableList<BarEntry> = ArrayList()
                // The top apps are ranked over the whole seven-day window, so all seven bars share
                // the same segment order and colors.
                val minusHoursForPastSevenDays = UsageStatisticsHelper.getMinusHourForPastSevenDays()
                val calendarMostUsedStart = UsageStatisticsHelper.getCalendarOneWeek(
                    minusHoursForPastSevenDays,
                    "mostUsedStart"
                )
                val calendarMostUsedEnd = UsageStatisticsHelper.getCalendarOneWeek(0, "mostUsedEnd")
                val mostUsedApps = getHourlyPreciseUsageStatisticsApps(
                    calendarMostUsedStart, calendarMostUsedEnd, context,
                    OfflineStats.OFFLINE_STATS_TYPE_CHART_MOST_USED_WEEK.toString(),
                    ChartHelper.NUMBER_OF_APPS_IN_CHART,
                    SORT_BY_NUMERIC
                )
                for (x in 0..6) {
                    // Both branches give x * 24, so day x starts 24x hours into the window and
                    // ends 24 hours later. For example, with a window of 168 hours, x = 2 uses
                    // offsets 120 to 96.
                    val dayOffsetHours = if (x == 0) x else x * 24
                    val dayStartHours = minusHoursForPastSevenDays - dayOffsetHours
                    val oneDayWeek =
                        UsageStatisticsHelper.getCalendarOneWeek(
                            dayStartHours,
                            "start"
                        )
                    val oneDayWeekEnd =
                        UsageStatisticsHelper.getCalendarOneWeek(
                            dayStartHours - 24,
                            "end"
                        )
                    // Each day gets its own key, made of the base key, "_" and the day index.
                    val appsList = getHourlyPreciseUsageStatisticsApps(
                        oneDayWeek, oneDayWeekEnd, context,
                        OfflineStats.OFFLINE_STATS_TYPE_CHART_DAILY_WEEK.toString() + "_" + x,
                        UsageStatisticsHelper.NO_LIMIT,
                        SORT_BY_NUMERIC
                    )
                    // The cast needs an ArrayList at runtime. Any other list type throws
                    // ClassCastException, which lands in the catch below.
                    dailyTotals.add(getTotalTime(appsList as ArrayList<AppModel>)) // Add total time for each day
                    val currentTimes: ArrayList<Float> = ArrayList()
                    for (i in mostUsedApps.indices) {
                        currentTimes.add(0f)
                    }
                    // Uses the same per-app fill as getDailyValues: zeros first, then each top
                    // app's hours for this day, matched by package name.
                    for (i in mostUsedApps.indices) {
                        val mostUsedApp = mostUsedApps[i]
                        for (timeApp in appsList) {
                            if (mostUsedApp.packageName == timeApp.packageName) {
                                currentTimes[i] = timeApp.millisUsed.toFloat() / 1000f / 60f / 60f
                                break
                            }
                        }
                    }
                    barEntries1.add(BarEntry(x.toFloat(), currentTimes.toFloatArray()))
                }
                // maxTime becomes the busiest day's total and sumTime the week's total.
                for (dayTotal in dailyTotals) {
                    sumTime += dayTotal
                    if (maxTime < dayTotal) {
                        maxTime = dayTotal
                    }
                }
                // At this point dailyTotals always holds seven totals, so the divisor is never zero.
                // Integer division drops the remainder, e.g. 25,200,001 ms over 7 days gives
                // 3,600,000.
                averageTime = sumTime / dailyTotals.size
                val set1 = BarDataSet(barEntries1, "")
                set1.setDrawIcons(false)
                val colors = getChartColors()
                set1.setColors(*colors)
                set1.valueFormatter = IValueFormatter { _, _, _, _ -> "" }
                dataSets.add(set1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onPostExecute = {
            try {
                setupChart(chart, chartListener)
                val left = chart.axisLeft
                left.isEnabled = false
                left.setDrawAxisLine(false)
                left.setDrawGridLines(false)
                // Takes the busiest day in hours and adds 6. For example, 18,000,000 ms gives 5 +
                // 6 = 11.
                left.axisMaximum = (maxTime.toFloat() / 1000) / 60 / 60 + 6
                left.axisMinimum = 0f
                val right = chart.axisRight
                right.isEnabled = false
                right.setDrawAxisLine(false)
                right.setDrawGridLines(false)
                val xAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.TOP_INSIDE
                // Labels bar x with getDayLabel(x), whose result shifts with today's weekday.
                xAxis.valueFormatter = IAxisValueFormatter { value, _ -> getDayLabel(value.toInt()) }
                // The axis covers exactly the seven bars, x = 0 to 6.
                xAxis.axisMaximum = 6f
                xAxis.axisMinimum = 0f
                xAxis.textSize = 12f
                xAxis.textColor = ContextCompat.getColor(context, R.color.textColor)
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(false)
                // The count is not forced, so the library may place a number of labels near 6
                // rather than exactly 6.
                xAxis.setLabelCount(6, false)

                //chart setup
                val legend = chart.legend
                // modify the legend ...
                legend.isEnabled = false
                val description: Description = Description()
                description.setText("")
                chart.description = description
                val data = BarData(dataSets)
                data.barWidth = 0.45f
                chart.setData(data)
                chart.animateY(1000, Easing.EasingOption.Linear)
                // Uses the library's stock XAxisRenderer, unlike the daily and monthly charts.
                chart.setXAxisRenderer(
                    XAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT)
                    )
                )
                chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))
                chart.invalidate()
                // Passes the per-day average and the seven-day total, both in milliseconds.
                onAverageUsageCalculatedListener.onAverageUsageCalculated(averageTime, sumTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onProgressUpdate = WeeklyChartIntAction
    )
}

/**
 * Fills a weekly chart of unlock counts with one bar per date in DateHelper.getDateBeforeWeek(),
 * each labeled with that date's weekday. Whole-number counts appear above the bars.
 */
fun setWeeklyChartUnlock(
    chart: BarChart,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    onAverageUsageCalculatedListener: OnChartPreparedListener,
    chartListener: OnChartValueSelectedListener
) {
    val dataSets: MutableList<IBarDataSet> = ArrayList()
    var maxCount: Long = 0
    var sumCount: Long = 0
    var weekDayKeys: MutableList<String> = ArrayList()
    executeAsyncTask(
        lifecycleScope,
        onPreExecute = {
            // UI operations before background task
        },
        doInInBackground = {
            try {
                val barEntries1: MutableList<BarEntry> = ArrayList()

                val unlockDBHelper = DBHelper(context)
                unlockDBHelper.openDb()
                // weekDayKeys is reassigned here and read by the label formatter in
                // onPostExecute. Kotlin lambdas capture the variable itself, so the formatter sees
                // this list, not the empty one from the declaration.
                weekDayKeys = DateHelper.getDateBeforeWeek()
                // The query range runs from weekDayKeys[6] to weekDayKeys[0]. Bars are matched
                // by string equality between weekDayKeys[day] and the record timestamp, so both
                // must use the same date format.
                val weekData = unlockDBHelper.get_logByDatsSum(weekDayKeys[6], weekDayKeys[0])
                unlockDBHelper.closeDb()
                // Bar x = day uses weekDayKeys[day], and days without a record become 0.
                for (day in 0..6) {
                    // Find the count for the current day
                    var count = 0f
                    for (data in weekData) {
                        if (weekDayKeys[day] == data.timestamp) {
                            count = data.count.toFloat()
                            break
                        }
                    }

                    // Add the (day, count) pair to the entries list
                    barEntries1.add(BarEntry(day.toFloat(), count))
                }

                // Set the BarEntries to the chart
                val set1 = BarDataSet(barEntries1, "")
                set1.setDrawIcons(false)
                set1.setColors(context.getResources().getColor(R.color.Lightblue))
                set1.valueFormatter = IValueFormatter { value, _, _, _ -> value.toInt().toString() }
                dataSets.add(set1)
                // The totals cover every returned record, including any whose timestamp matched no
                // bar.
                for (unlockRecord in weekData) {
                    sumCount += unlockRecord.count
                    if (maxCount < unlockRecord.count) {
                        maxCount = unlockRecord.count.toLong()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onPostExecute = {
            try {
                // This runs before setData for the same reason as in the daily unlock chart: its
                // clear() would drop data set earlier.
                setupChart(chart, chartListener)
                val left = chart.axisLeft
                left.isEnabled = false
                left.setDrawAxisLine(false)
                left.setDrawGridLines(false)
                left.axisMinimum = 0f
                left.axisMaximum = (maxCount + 6).toFloat()
                val right = chart.axisRight
                right.isEnabled = false
                right.setDrawAxisLine(false)
                right.setDrawGridLines(false)

                chart.setDrawValueAboveBar(true)

                val xAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.TOP_INSIDE
                xAxis.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        // This guards the lookup. If the background block failed before
                        // weekDayKeys was reassigned, the list is empty and every label is
                        // blank.
                        if (value.toInt() < weekDayKeys.size) {
                            // The number from getDayOfWeek goes through getDayLabelUnlock, which
                            // accepts 1 to 8.
                            val dayLabel = getDayLabelUnlock(
                                DateHelper.getDayOfWeek(
                                    weekDayKeys.get(value.toInt())
                                )
                            )
                            return dayLabel
                        }
                        return ""
                    }
                }
                xAxis.axisMaximum = 6f
                xAxis.axisMinimum = 0f
                xAxis.textSize = 12f
                xAxis.textColor = ContextCompat.getColor(context, R.color.textColor)
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(false)
                xAxis.setLabelCount(6, false)

                //chart setup
                val legend = chart.legend
                // modify the legend ...
                legend.isEnabled = false
                val description: Description = Description()
                description.setText("")
                chart.description = description
                val data = BarData(dataSets)
                data.barWidth = 0.45f
                chart.setData(data)
                data.setValueTextColor(Color.WHITE)
                chart.animateY(1000, Easing.EasingOption.Linear)
                chart.setXAxisRenderer(
                    XAxisRenderer(
                        chart.viewPortHandler, chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT)
                    )
                )
                chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))
                chart.invalidate()
                // The first argument here is the busiest day's unlock count, not an average. The
                // second is the week's total.
                onAverageUsageCalculatedListener.onAverageUsageCalculated(maxCount, sumCount)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    )
}

/**
 * Fills a stacked monthly chart of 30 daily bars split among the month's top apps in hours. It
 * reports the per-day average and the 30-day total in milliseconds.
 */
fun setMonthlyChart(
    chart: BarChart,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    onAverageUsageCalculatedListener: OnChartPreparedListener,
    chartListener: OnChartValueSelectedListener
) {
    val dataSets: MutableList<IBarDataSet> = ArrayList()
    var maxTime: Long = 0
    var sumTime: Long = 0
    var averageTime: Long = 0
    executeAsyncTask(
        lifecycleScope,
        onPreExecute = {
            // UI operations before background task
        },
        doInInBackground = {
            try {
                var dailyTotals: MutableList<Long> = ArrayList()
                val barEntries1: MutableList<BarEntry> = ArrayList()

                // The top apps are ranked over the whole 30-day window, so every bar uses the same
                // segment order.
                val minusHoursForPast30Days = UsageStatisticsHelper.getMinusHourForPast30Days()
                val calendarMostUsedStart =
                    UsageStatisticsHelper.getCalendarOneMonth(
                        minusHoursForPast30Days,
                        "mostUsedStart"
                    )
                val calendarMostUsedEnd =
                    UsageStatisticsHelper.getCalendarOneMonth(0, "mostUsedEnd")
                val mostUsedApps = getHourlyPreciseUsageStatisticsApps(
                    calendarMostUsedStart, calendarMostUsedEnd, context,
                    OfflineStats.OFFLINE_STATS_TYPE_CHART_MOST_USED_MONTH.toString(),
                    ChartHelper.NUMBER_OF_APPS_IN_CHART,
                    SORT_BY_NUMERIC
                )
                for (x in 0..29) {
                    // Steps days the same way as the weekly chart: day x covers the 24 hours that
                    // start 24x hours into the window.
                    val dayOffsetHours = if (x == 0) x else x * 24
                    val dayStartHours = minusHoursForPast30Days - dayOffsetHours
                    val oneDayMonth =
                        UsageStatisticsHelper.getCalendarOneMonth(
                            dayStartHours,
                            "start"
                        )
                    val oneDayMonthEnd =
                        UsageStatisticsHelper.getCalendarOneMonth(
                            dayStartHours - 24,
                            "end"
                        )
                    // Each day's key is the base key, "_" and the day index, so it stays separate
                    // from the weekly keys.
                    val appsList = getHourlyPreciseUsageStatisticsApps(
                        oneDayMonth, oneDayMonthEnd, context,
                        OfflineStats.OFFLINE_STATS_TYPE_CHART_DAILY_MONTH.toString() + "_" + x,
                        UsageStatisticsHelper.NO_LIMIT,
                        SORT_BY_NUMERIC
                    )
                    // The same ArrayList cast as in the weekly chart applies here.
                    dailyTotals.add(getTotalTime(appsList as ArrayList<AppModel>)) // Add total time for each day
                    val currentTimes: ArrayList<Float> = ArrayList()
                    for (i in mostUsedApps.indices) {
                        currentTimes.add(0f)
                    }
                    for (i in mostUsedApps.indices) {
                        val mostUsedApp = mostUsedApps[i]
                        for (timeApp in appsList) {
                            if (mostUsedApp.packageName == timeApp.packageName) {
                                currentTimes[i] = timeApp.millisUsed.toFloat() / 1000f / 60f / 60f
                                break
                            }
                        }
                    }
                    barEntries1.add(BarEntry(x.toFloat(), currentTimes.toFloatArray()))
                }
                for (dayTotal in dailyTotals) {
                    sumTime += dayTotal
                    if (maxTime < dayTotal) {
                        maxTime = dayTotal
                    }
                }
                // dailyTotals holds 30 totals here, so the integer average is the sum divided by
                // 30. For example, 54,000,000 ms gives 1,800,000.
                averageTime = sumTime / dailyTotals.size
                val set1 = BarDataSet(barEntries1, "")
                set1.setDrawIcons(false)
                val colors = getChartColors()
                set1.setColors(*colors)
                set1.valueFormatter = IValueFormatter { _, _, _, _ -> "" }
                dataSets.add(set1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onPostExecute = {
            try {
                setupChart(chart, chartListener)
                val left = chart.axisLeft
                left.isEnabled = false
                left.setDrawAxisLine(false)
                left.setDrawAxisLine(false)
                left.setDrawGridLines(false)
                // Takes the busiest day in hours plus 6 hours of headroom, as in the weekly chart.
                left.axisMaximum = (maxTime.toFloat() / 1000) / 60 / 60 + 6
                left.axisMinimum = 0f
                val right = chart.axisRight
                right.isEnabled = false
                right.setDrawAxisLine(false)
                right.setDrawGridLines(false)
                val xAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.TOP_INSIDE
                // MonthlyChartAxisFormatter labels positions below 30 with
                // DateHelper.getDateFromDay and puts a line break at each space.
                xAxis.valueFormatter = MonthlyChartAxisFormatter
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 29f
                xAxis.textSize = 10f
                xAxis.textColor = ContextCompat.getColor(context, R.color.textColor)
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(false)
                // The count is not forced, so about 8 labels are spread across the 30 bars.
                xAxis.setLabelCount(8, false)

                //chart setup
                val legend = chart.legend
                // modify the legend ...
                legend.isEnabled = false
                val description: Description = Description()
                description.setText("")
                chart.description = description
                val data = BarData(dataSets)
                data.barWidth = 0.45f
                chart.setData(data)
                chart.animateY(1000, Easing.EasingOption.Linear)
                chart.enableScroll()
                chart.isHorizontalScrollBarEnabled = true
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT)
                    )
                )
                chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))
                chart.invalidate()
                // Passes the per-day average and the 30-day total, both in milliseconds.
                onAverageUsageCalculatedListener.onAverageUsageCalculated(averageTime, sumTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onProgressUpdate = MonthlyChartIntAction
    )
}

/**
 * Fills a monthly chart of unlock counts with one bar per date in DateHelper.getDateBeforeMonth(),
 * labeled with a two-line date and a count above each bar.
 */
fun setMonthlyChartUnlock(
    chart: BarChart,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    onAverageUsageCalculatedListener: OnChartPreparedListener,
    chartListener: OnChartValueSelectedListener
) {
    val dataSets: MutableList<IBarDataSet> = ArrayList()
    var maxCount: Long = 0
    var sumCount: Long = 0

    var monthDayKeys: MutableList<String> = ArrayList()
    executeAsyncTask(
        lifecycleScope,
        onPreExecute = {
            // UI operations before background task
        },
        doInInBackground = {
            try {
                val barEntries1: MutableList<BarEntry> = ArrayList()

                val unlockDBHelper = DBHelper(context)
                unlockDBHelper.openDb()
                // The label formatter below reads this reassigned list, so it must hold the 30
                // keys the bars were built from.
                monthDayKeys = DateHelper.getDateBeforeMonth()
                // This uses the same scheme as the weekly view across 30 dates, from
                // monthDayKeys[29] to monthDayKeys[0].
                val monthData = unlockDBHelper.get_logByDatsSum(monthDayKeys[29], monthDayKeys[0])
                unlockDBHelper.closeDb()
                // Bar x uses monthDayKeys[x], and dates with no record become 0.
                for (day in 0..29) {
                    // Find the count for the current day
                    var count = 0f
                    for (data in monthData) {
                        if (monthDayKeys[day] == data.timestamp) {
                            count = data.count.toFloat()
                            break
                        }
                    }

                    // Add the (day, count) pair to the entries list
                    barEntries1.add(BarEntry(day.toFloat(), count))
                }

                // Set the BarEntries to the chart
                val set1 = BarDataSet(barEntries1, "")
                set1.setDrawIcons(false)
                set1.setColors(context.getResources().getColor(R.color.Lightblue))
                set1.valueFormatter = IValueFormatter { value, _, _, _ -> value.toInt().toString() }
                dataSets.add(set1)
                // As in the weekly view, the totals run over every returned record.
                for (unlockRecord in monthData) {
                    sumCount += unlockRecord.count
                    if (maxCount < unlockRecord.count) {
                        maxCount = unlockRecord.count.toLong()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onPostExecute = {
            try {
                setupChart(chart, chartListener)
                val left = chart.axisLeft
                left.isEnabled = false
                left.setDrawAxisLine(false)
                left.setDrawAxisLine(false)
                left.setDrawGridLines(false)
                left.axisMinimum = 0f
                left.axisMaximum = (maxCount + 6).toFloat()
                val right = chart.axisRight
                right.isEnabled = false
                right.setDrawAxisLine(false)
                right.setDrawGridLines(false)
                val xAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.TOP_INSIDE
                xAxis.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        // The size check gives blank labels when the background block failed
                        // before monthDayKeys was reassigned.
                        if (value.toInt() < monthDayKeys.size) {
                            val dateLabel = DateHelper.getDateFromDayUnlock(
                                monthDayKeys.get(value.toInt())
                            )
                            // Splits the date at every space so it prints on two lines.
                            return dateLabel.replace(" ", "\n")
                        }
                        return ""
                    }
                }
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 29f
                xAxis.textSize = 10f
                xAxis.textColor = ContextCompat.getColor(context, R.color.textColor)
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(false)
                chart.setDrawValueAboveBar(true)
                xAxis.setLabelCount(8, false)

                //chart setup
                val legend = chart.legend
                // modify the legend ...
                legend.isEnabled = false
                val description: Description = Description()
                description.setText("")
                chart.description = description
                val data = BarData(dataSets)
                data.barWidth = 0.45f
                chart.setData(data)
                data.setValueTextColor(Color.WHITE)
                chart.animateY(1000, Easing.EasingOption.Linear)
                chart.enableScroll()
                chart.isHorizontalScrollBarEnabled = true
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(
                        chart.viewPortHandler, chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT)
                    )
                )
                chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))
                chart.invalidate()
                // As in the weekly unlock chart, the first value is the busiest day's count rather
                // than an average.
                onAverageUsageCalculatedListener.onAverageUsageCalculated(maxCount, sumCount)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        },
        onProgressUpdate = MonthlyChartUnlockIntAction
    )
}

/**
 * Maps a 1-based day number to a short name: 1 gives Sun, 7 gives Sat and 8 gives Sun again. A 0,
 * or any number above 8, throws IndexOutOfBoundsException.
 */
private fun getDayLabelUnlock(day: Int): String {
    val daysAbr: MutableList<String> = ArrayList()
    daysAbr.add("Sun")
    daysAbr.add("Mon")
    daysAbr.add("Tue")
    daysAbr.add("Wed")
    daysAbr.add("Thu")
    daysAbr.add("Fri")
    daysAbr.add("Sat")
    daysAbr.add("Sun")
    return daysAbr[day - 1]
}

/**
 * Turns bar index 0 to 6 into a weekday name relative to today. The index is
 * (getCurrentDayOfWeek() - 1) + day + 1, wrapped once by 7. If getCurrentDayOfWeek() returns 3,
 * day 0 gives index 3, Thu, and day 6 gives 9 - 7 = 2, Wed. A single wrap is enough only while the
 * sum stays below 14.
 */
internal fun getDayLabel(day: Int): String {
    val daysAbr: MutableList<String> = ArrayList()
    daysAbr.add("Mon")
    daysAbr.add("Tue")
    daysAbr.add("Wed")
    daysAbr.add("Thu")
    daysAbr.add("Fri")
    daysAbr.add("Sat")
    daysAbr.add("Sun")
    val d = day + 1
    val currentDayOfWeek = DateHelper.getCurrentDayOfWeek() - 1
    val dayOfWeek = currentDayOfWeek + d
    // Wrap around past the end of the week
    val index = if (dayOfWeek < 7) dayOfWeek else (dayOfWeek - 7)
    return daysAbr[index]
}

/**
 * Resets the chart and leaves taps as the only interaction. Touch stays on so chartListener can
 * receive selected values, while dragging and every kind of zoom are off. A null chart is ignored.
 */
private fun setupChart(chart: BarChart?, chartListener: OnChartValueSelectedListener?) {
    if (chart != null) {
        // Removes any previous data, which is why callers run setupChart before setData.
        chart.clear()
        chart.setTouchEnabled(true) // Allow touch interactions
        chart.isDragEnabled = false // Disable panning (horizontal scrolling)
        chart.setScaleEnabled(false) // Disable both X and Y axis scaling
        chart.setScaleXEnabled(false) // Disable horizontal scaling (optional)
        chart.setScaleYEnabled(false) // Disable vertical scaling (optional)
        chart.setPinchZoom(false) // Disable pinch zoom
        chart.setDoubleTapToZoomEnabled(false) // Disable double-tap to zoom
        chart.setOnChartValueSelectedListener(chartListener) // Set the click listener
    }
}

/**
 * Passes the bar index straight to DateHelper.getDateFromDay. MonthlyChartAxisFormatter calls it
 * only for indexes below 30.
 */
fun getDayLabelMonth(day: Int): String {
    return DateHelper.getDateFromDay(
        day
    )
}

/**
 * Copies the first three of the four CHART_COLORS, one per stacked app position, and leaves out
 * CHART_COLOR_4.
 */
fun getChartColors(): IntArray {
    val subArray = IntArray(3)
    System.arraycopy(ChartHelper.CHART_COLORS, 0, subArray, 0, 3)
    return subArray
}
