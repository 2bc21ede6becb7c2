package co.torrivik.screentime.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import co.torrivik.screentime.R
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.SORT_BY_NUMERIC
import co.torrivik.screentime.helpers.UsageStatisticsHelper
import co.torrivik.screentime.helpers.getChartItemColorByPosition
import co.torrivik.screentime.helpers.getFirst
import co.torrivik.screentime.helpers.getHourlyPreciseUsageStatisticsApps
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.OfflineStats

import java.util.ArrayList
import java.util.Calendar

/**
 * One factory per service bind. It holds at most three apps, which is all the widget list shows.
 */
class WidgetDataProvider(private val context: Context, private val intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    var appUsages: ArrayList<AppModel> = ArrayList<AppModel>()


    /**
     * Covers the window from the start given by getCalendarOneDay up to now, matching the widget's
     * day total.
     */
    fun refreshData() {
        val minusHoursForWholeDay: Int = UsageStatisticsHelper.getMinusHourForWholeDay()

        val cStart: Calendar = UsageStatisticsHelper.getCalendarOneDay(
            minusHoursForWholeDay,
            "widget refresh data"
        )
        val cEnd = Calendar.getInstance()


        Log.d(
            "FLOW_WIDGET_",
            ("WidgetDataProvider -> refreshData _ mostUsedInOneHour in interval of:  start: " + DateHelper.formatDate(
                cStart,
                DateHelper.SIMPLE_DATE_FORMAT_EXTENDED
            ) + " end:  " + DateHelper.formatDate(cEnd, DateHelper.SIMPLE_DATE_FORMAT_EXTENDED)),
        )

        // Clearing first keeps repeated refreshes from adding the same apps again.
        appUsages.clear()
        run {
            // Only the three most used apps are listed
            appUsages.addAll(
                getFirst(
                    getHourlyPreciseUsageStatisticsApps(
                        cStart,
                        cEnd,
                        context,
                        OfflineStats.OFFLINE_STATS_TYPE_WIDGET_DATA_PROVIDER.toString(),
                        UsageStatisticsHelper.NO_LIMIT,
                        SORT_BY_NUMERIC
                    ), 3
                )
            )
        }

    }

    override fun onCreate() {
        Log.d(
            "FLOW_WIDGET_",
            ("WidgetDataProvider -> onCreate..")
        );

        // In onCreate() you setup any connections / cursors to your data source.
        // Heavy lifting, for example downloading or creating content etc, should be
        // deferred to onDataSetChanged() or getViewAt(). Taking more than 20 seconds
        // in this call will result in an ANR.

        refreshData()
    }

    /**
     * Runs after onUpdate calls notifyAppWidgetViewDataChanged, so each widget update reloads the
     * top apps.
     */
    override fun onDataSetChanged() {

        Log.d(
            "FLOW_WIDGET_",
            ("WidgetDataProvider -> onDataSetChanged.."),
        )

        refreshData()
    }

    override fun onDestroy() {
        // In onDestroy() you should tear down anything that was setup for your data source,
        // eg. cursors, connections, etc.

        Log.d(
            "FLOW_WIDGET_",
            ("WidgetDataProvider -> onDestroy.."),
        )
    }

    override fun getCount(): Int {
        return appUsages.size
    }


    override fun getViewAt(position: Int): RemoteViews? {
        // Take the default view layout

        val rowView = RemoteViews(context.packageName, R.layout.item_widget_app_chart)

        // position runs from zero to getCount minus one, and also picks the row's chart color.
        val model: AppModel = appUsages[position]
        // Set the app name as row text
        rowView.setTextViewText(R.id.name, model.appName)

        // Color the app name by its position in the chart
        rowView.setTextColor(R.id.name, Color.parseColor(getChartItemColorByPosition(position)))

        rowView.setTextViewText(R.id.usage, DateHelper.getFormateTimeFromdMillis(model.millisUsed))

        return rowView
    }

    override fun getLoadingView(): RemoteViews? {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null
    }

    /**
     * Every row uses the single item_widget_app_chart layout.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * The id is the row position, so an id stands for a rank, not a particular app.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
