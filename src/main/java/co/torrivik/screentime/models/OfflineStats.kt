/*
 * Wraps a list of AppModel entries and stamps it with the day of year current when the object is
 * created. The companion defines integer type codes and builds storage keys by appending a suffix
 * to a fixed base name.
 */
package co.torrivik.screentime.models

import co.torrivik.screentime.helpers.MemoryHelper
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.Calendar

class OfflineStats(var usageStatsList: List<AppModel>) : Serializable {

    /**
     * DAY_OF_YEAR runs from 1 to 366 and carries no year, so the same date in different years
     * gives the same value.
     */
    var dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    companion object {
        // All fifteen codes are distinct, so each value picks out exactly one entry.
        val OFFLINE_STATS_TYPE_CHART_MOST_USED_DAY = 111
        val OFFLINE_STATS_TYPE_CHART_ALL_APPS_DAY = 112
        val OFFLINE_STATS_TYPE_CHART_DAILY_VALUES_DAY = 113
        val OFFLINE_STATS_TYPE_CHART_MOST_USED_MONTH = 9
        val OFFLINE_STATS_TYPE_CHART_MOST_USED_WEEK = 5
        val OFFLINE_STATS_TYPE_CHART_DAILY_WEEK = 6
        val OFFLINE_STATS_TYPE_CHART_DAILY_MONTH = 4
        val OFFLINE_STATS_TYPE_MAIN_DAY = 10
        val OFFLINE_STATS_TYPE_MAIN_WEEK = 11
        val OFFLINE_STATS_TYPE_MAIN_MONTH = 18
        val OFFLINE_STATS_TYPE_ACCESSIBILITY = 13
        val OFFLINE_STATS_TYPE_WIDGET_DAILY_VALUES = 14
        val OFFLINE_STATS_TYPE_WIDGET_DAY = 15
        val OFFLINE_STATS_TYPE_WIDGET_WEEK = 16
        val OFFLINE_STATS_TYPE_WIDGET_DATA_PROVIDER = 17


        val OFFLINE_STATS_BASE_MEMORY_VALUE = "offline_stats"
        val APP_RESTARTED = "app_restarted"

        // The suffix is appended with no separator, so "_day" gives "offline_stats_day"; the
        // TypeToken keeps the OfflineStats type for Gson.
        fun getOfflineStatsMemoryKey(offlineType: String): MemoryHelper.MemoryKey {
            return MemoryHelper.MemoryKey(OFFLINE_STATS_BASE_MEMORY_VALUE + offlineType, object : TypeToken<OfflineStats>() {}.type)
        }
    }
}
