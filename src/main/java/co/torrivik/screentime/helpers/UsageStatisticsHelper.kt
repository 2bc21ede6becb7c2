package co.torrivik.screentime.helpers

import android.util.Log

import java.util.Calendar

// helper class for different time calendars
class UsageStatisticsHelper{
    companion object{
        public val NO_LIMIT = -1

        /**
         * Moves now back to the start of the current hour, then subtracts minusHour hours. At
         * 14:37:12 with minusHour 14, the result is 00:00 today.
         */
        fun getCalendarOneDay(minusHour:Int = 0, tag: String = "") :Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, -getCurrentMinuteOfHour())
            calendar.add(Calendar.SECOND, -getCurrentSecondOfMinute())
            Log.d("FLOW_CHART_", "UsageStatisticsHelper -> getCalendarOneDay _ $tag hour: ${-minusHour}")

            calendar.add(Calendar.HOUR_OF_DAY, -minusHour)
            return calendar
        }


        public fun getMinusHourForWholeDay() : Int{
            val minusHour = getCurrentHourOfDay()
            Log.d("FLOW_CHART_", "UsageStatisticHelper -> getMinusHourForWholeDay: $minusHour")
            return minusHour
        }

        public fun getMinusHourForPastSevenDays() : Int{
            // At 14:xx this returns 158, which reaches midnight six days ago, so the range covers
            // today plus six whole days.
            return (getCurrentHourOfDay() + 6 * 24)
        }

        public fun getMinusHourForPast30Days() : Int{
            // Today's hours plus 29 whole days gives 30 calendar days including today.
            return (getCurrentHourOfDay() + 29 * 24)
        }

        fun getCalendarOneWeek(minusHour:Int = 0, tag: String = "") : Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, -getCurrentMinuteOfHour())
            calendar.add(Calendar.SECOND, -getCurrentSecondOfMinute())
            Log.d("FLOW_CHART_", "UsageStatisticsHelper -> getCalendarOneWeek _ $tag hour: ${-minusHour}")

            calendar.add(Calendar.HOUR_OF_DAY, -minusHour)
            return calendar
        }

        fun getCalendarOneMonth(minusHour:Int = 0, tag: String = "") : Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, -getCurrentMinuteOfHour())
            calendar.add(Calendar.SECOND, -getCurrentSecondOfMinute())
            Log.d("FLOW_CHART_", "UsageStatisticsHelper -> getCalendarOneWeek _ $tag hour: ${-minusHour}")
            calendar.add(Calendar.HOUR_OF_DAY, -minusHour)
            return calendar
        }
    }
}
