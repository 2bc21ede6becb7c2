/*
 * Holds one app's name, package, launch count, optional expiry and two Long fields that serve both
 * as usage and, through getLimit, as an hours-plus-minutes limit. The implemented interfaces
 * expose appName for display and alphabetical sorting, millisUsed for numeric sorting, and
 * millisUsed as a decimal string for popup editing, while the companion keys persist whole lists
 * of these objects.
 */
package co.torrivik.screentime.models

import co.torrivik.screentime.adapters.AppsAdapter
import co.torrivik.screentime.helpers.AlphabetSortable
import co.torrivik.screentime.helpers.MemoryHelper
import co.torrivik.screentime.helpers.NumberSortable
import co.torrivik.screentime.helpers.Popupable
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.Calendar

class AppModel(var appName: String = "", var packageName: String = "",
               var millisUsed: Long = 0L, var millisminiteUsed: Long = 0L,
               var launchCount: Int = 0, var expiryTime: Calendar? = null) : AppsAdapter.Recyclerable, AlphabetSortable, NumberSortable, Popupable, Serializable {

    companion object {
        val APP_PACKAGE_NAME = "app_package_name"
        var FORBIDEN_CAUSE = "forbiden_cause"
        val FORBIDEN_CAUSE_DOWNTIME = 1
        val FORBIDEN_CAUSE_APP_LIMIT = 2

        /**
         * Each key pairs a storage name with the full generic List<AppModel> type, which a plain
         * class reference could not carry because of erasure.
         */
        val APPS_LIMITS_LIST_MEMORY_KEY = MemoryHelper.MemoryKey("apps_limits_list", object : TypeToken<List<AppModel>>() {}.type)
        val ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY = MemoryHelper.MemoryKey("always_allowed_apps_list", object : TypeToken<List<AppModel>>() {}.type)
    }

    override fun getName(): String {
        return appName
    }

    /**
     * Long.toInt keeps only the low 32 bits of larger values.
     */
    override fun getSortingNumber(): Int {
        return millisUsed.toInt()
    }

    override val sortingText: String get() {
        return appName
    }

    override fun toString(): String {
        return "$appName $millisUsed $millisminiteUsed $packageName"
    }

    /**
     * popupableType is ignored; a null text throws from !!, and non-numeric text throws
     * NumberFormatException.
     */
    override fun setData(text: String?, popupableType: Int) {
        this.millisUsed = text!!.toLong()
    }

    override fun getData(popupableType: Int): String {
        return millisUsed.toString()
    }

    // millisUsed counted as hours and millisminiteUsed as minutes, result in milliseconds
    fun getLimit() = millisUsed * 60 * 60 * 1000 + millisminiteUsed * 60 * 1000

    fun hasExceededLimit() = millisUsed >= getLimit()

    /**
     * True when either field is positive and neither is negative; for example, 0 hours and 30
     * minutes gives 1800000.
     */
    fun hasAppLimit() = getLimit() > 0
}
