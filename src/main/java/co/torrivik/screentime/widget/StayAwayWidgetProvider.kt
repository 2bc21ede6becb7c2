/*
 * Fills in the home-screen widget on each update: it sums today's and the past week's app usage,
 * writes both totals and a time label, and binds the list area to ListViewWidgetService. The list
 * rows themselves come from WidgetDataProvider, which is made to reload its data through
 * notifyAppWidgetViewDataChanged. Every broadcast the provider receives also restarts the app's
 * background service on a new thread. A private helper can render a bar chart off-screen to a
 * bitmap, using a three-colour palette.
 */
package co.torrivik.screentime.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import co.torrivik.screentime.MainActivity
import co.torrivik.screentime.R
import co.torrivik.screentime.helpers.ChartHelper
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.SORT_BY_NUMERIC
import co.torrivik.screentime.helpers.UsageStatisticsHelper
import co.torrivik.screentime.helpers.getDailyValues
import co.torrivik.screentime.helpers.getHourlyPreciseUsageStatisticsApps
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.OfflineStats
import co.torrivik.screentime.services.Utils

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ViewPortHandler

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class StayAwayWidgetProvider : AppWidgetProvider() {

    /**
     * super.onReceive runs first because it routes the broadcast to onUpdate and the other
     * callbacks. Only after that does the extra thread start, so any broadcast, update or
     * otherwise, also triggers the service restart.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        object : Thread() {
            override fun run() {
                Utils.restartBackgroundService(context)
            }
        }.start()
    }

    /**
     * Each widget id is handled in turn, and the usage queries run synchronously on the calling
     * thread.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("FLOW_WIDGET_", "StayAwayWidgetProvider -> onUpdate start");

        for (appWidgetId in appWidgetIds) {

            // Get the layout for the App Widget and attach an on-click listener to the button
            val intent = Intent(context, MainActivity::class.java)
            // Request code 0 is the same for every widget id, so all widgets share one equal
            // pending intent that opens MainActivity.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

            val remoteViews: RemoteViews = RemoteViews(context.packageName, R.layout.widget)

            Log.d("FLOW_WIDGET_", "StayAwayWidgetProvider -> before asyncTaskStart..");

            UsageStatisticsHelper.getMinusHourForWholeDay()
            // The day window starts at the calendar this helper returns for the whole-day offset
            // and ends at the current moment.
            val calendarOneDay: Calendar = UsageStatisticsHelper.getCalendarOneDay(UsageStatisticsHelper.getMinusHourForWholeDay(), "widget refresh data")

            // Asks for all apps, with no limit, sorted numerically; the type string labels this
            // query's offline stats as the widget's day figures.
            val allAppsUsageToday: List<AppModel> = getHourlyPreciseUsageStatisticsApps(calendarOneDay, Calendar.getInstance(), context, OfflineStats.OFFLINE_STATS_TYPE_WIDGET_DAY.toString(), UsageStatisticsHelper.NO_LIMIT, SORT_BY_NUMERIC)

            // The week query works like the day query but uses the seven-day offset and its own
            // offline stats type.
            val widgetWeekMinusHours: Int = UsageStatisticsHelper.getMinusHourForPastSevenDays()
            val calendarOneWeek: Calendar = UsageStatisticsHelper.getCalendarOneWeek(widgetWeekMinusHours, "widget")
            val allAppsUsagePastWeek: List<AppModel> = getHourlyPreciseUsageStatisticsApps(calendarOneWeek, Calendar.getInstance(), context, OfflineStats.OFFLINE_STATS_TYPE_WIDGET_WEEK.toString(), UsageStatisticsHelper.NO_LIMIT, SORT_BY_NUMERIC)


            // Each label has the form "<tab name>: <formatted total>", where the total is the
            // summed millisUsed of every app in that period.
            remoteViews.setTextViewText(R.id.tvTimeDay, context.getString(R.string.act_main_today_tab) + ": " + getTotalUsageString(allAppsUsageToday));
            remoteViews.setTextViewText(R.id.tvTimeWeek, context.getString(R.string.act_main_week_tab) + ": " + getTotalUsageString(allAppsUsagePastWeek));

            // Stamps the current time, in time-only format, so the widget shows when it last
            // refreshed.
            remoteViews.setTextViewText(
                R.id.lblTime,
                ("Today at " + DateHelper.formatDate(
                    Date(),
                    DateHelper.SIMPLE_DATE_FORMAT_DATE_TIME_ONLY
                ))
            )

            // Points the list view at ListViewWidgetService, whose factory supplies one row per
            // app.
            remoteViews.setRemoteAdapter(R.id.widgetListView, Intent(context, ListViewWidgetService::class.java))

            Log.d("FLOW_WIDGET_", "StayAwayWidgetProvider -> after asyncTaskStart..");


            remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent)

            // This makes the existing factory rerun onDataSetChanged, and so refreshData, which
            // keeps the list in step with the new totals.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetListView)

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)

            Log.d("FLOW_WIDGET_", "StayAwayWidgetProvider -> onUpdate end");
        }
    }

    /**
     * Draws the chart off-screen: it builds the view, fills it with the daily values, measures and
     * lays it out by hand, then copies it into a bitmap.
     */
    private fun getChartBitmap(
        context: Context,
        minusHoursForWholeDay: Int,
        mostUsedApps: ArrayList<AppModel>,
    ): Bitmap {
        val chart = BarChart(context)

        // The helper's result is copied into a new ArrayList, which becomes the bars' entries.
        val dailyValuesList: ArrayList<BarEntry> = ArrayList(getDailyValues(context, minusHoursForWholeDay, mostUsedApps, OfflineStats.OFFLINE_STATS_TYPE_WIDGET_DAILY_VALUES.toString()))

        val barDataSet: BarDataSet = BarDataSet(dailyValuesList, "")
        barDataSet.setDrawIcons(false)
        barDataSet.setColors(*colors)
        // An empty string for each value means no numbers appear above the bars.
        barDataSet.valueFormatter = object : IValueFormatter {
            override fun getFormattedValue(
                value: Float,
                entry: Entry?,
                dataSetIndex: Int,
                viewPortHandler: ViewPortHandler?,
            ): String {
                return ""
            }
        }

        val dataSets: MutableList<IBarDataSet?> = ArrayList<IBarDataSet?>()
        dataSets.add(barDataSet)

        // Every touch, drag and zoom gesture is turned off, since only a still bitmap of the chart
        // is used.
        chart.setTouchEnabled(false)
        chart.setDragEnabled(false)
        chart.setScaleEnabled(false)
        chart.setScaleXEnabled(false)
        chart.setScaleYEnabled(false)
        chart.setPinchZoom(false)
        chart.setDoubleTapToZoomEnabled(false)

        val leftAxis: YAxis = chart.getAxisLeft()
        leftAxis.setEnabled(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(false)
        // The range is fixed at 0 to 1.35 rather than fitted to the data, so the bar heights sit
        // on the same scale every time.
        leftAxis.setAxisMaximum(1.35f)
        leftAxis.setAxisMinimum(0f) //start at zero

        val rightAxis: YAxis = chart.getAxisRight()
        rightAxis.setEnabled(false)
        rightAxis.setDrawAxisLine(false)
        rightAxis.setDrawGridLines(false)

        val xAxis: XAxis = chart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE)
        xAxis.setValueFormatter(object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Truncates the axis value, so 5.7 is read as hour 5.
                val hour: Int = value.toInt()

                var displayHour: Int = hour
                // Both ends of the day map to 12 with the label at index 0. For example, 24.0
                // becomes addZero(12) + " " + getAmPmLabel(0), and 13.0 passes 13 unchanged to
                // both calls.
                if (hour == 0 || hour == 24) {
                    displayHour = 12
                }

                val amPmIndex: Int
                if (hour == 0 || hour == 24) {
                    amPmIndex = 0
                } else {
                    amPmIndex = hour
                }

                return DateHelper.addZero(displayHour) + " " + DateHelper.getAmPmLabel(amPmIndex)
            }
        })

        // The text is sized for the large 3000-pixel-wide rendering below, not for on-screen
        // density.
        xAxis.setTextSize(35f)

        xAxis.setTextColor(ContextCompat.getColor(context, R.color.textColor))
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)

        val legend: Legend = chart.getLegend()
        legend.setEnabled(false)

        val description = Description()
        description.setText("")
        chart.setDescription(description)

        val data = BarData(dataSets)
        data.setBarWidth(0.65f)

        chart.setData(data)

        chart.setBackgroundColor(ContextCompat.getColor(context, R.color.chartBackground))


        chart.invalidate()

        // The chart is never attached to a window and would stay at zero size, so it is measured
        // to exactly 3000 by 500 pixels and then laid out to that size.
        chart.measure(
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY)
        )

        chart.layout(0, 0, chart.measuredWidth, chart.measuredHeight)


        // Blocks the calling thread for one second before the bitmap is taken.
        Thread.sleep(1000)


        return chart.getChartBitmap()
    }


    /**
     * Makes a new array on each access that holds the first three entries of
     * ChartHelper.CHART_COLORS. System.arraycopy throws if the source has fewer than three.
     */
    private val colors: IntArray
        get() {
            val firstThreeColors = IntArray(3)
            System.arraycopy(ChartHelper.CHART_COLORS, 0, firstThreeColors, 0, 3)

            return firstThreeColors
        }


    /**
     * Adds up millisUsed across the list, so an empty list gives 0. For example, apps with 90000
     * and 30000 ms give 120000 ms.
     */
    private fun getTotalUsageString(allAppsUsage: List<AppModel>): String {
        var total: Long = 0
        for (model in allAppsUsage) {
            total = total + model.millisUsed
        }
        Log.d("FLOW_WIDGET_", "StayAwayWidgetProvider -> getTotalUsageString " + total)

        return DateHelper.getFormateTimeFromdMillis(total)
    }

}
