package co.torrivik.screentime.helpers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// helper class for dates, day keys and time labels
class DateHelper {

    companion object {

        const val SIMPLE_DATE_FORMAT_EXTENDED = "yyyy-MM-dd HH:mm:ss"
        const val SIMPLE_DATE_FORMAT_DATE_TIME_ONLY = "hh:mm a"

        /**
         * The day key stored in the unlock table. Year first and zero-padded, so keys sort and
         * compare (SQL BETWEEN) in date order.
         */
        private const val DAY_KEY_FORMAT = "yyyy-MM-dd"
        private const val DAY_LABEL_FORMAT = "dd MMM"

        fun formatDate(millis: Long): String {
            return SimpleDateFormat(DAY_KEY_FORMAT, Locale.US).format(Date(millis))
        }

        fun formatDate(date: Date, format: String): String {
            return SimpleDateFormat(format, Locale.getDefault()).format(date)
        }

        /**
         * A null calendar gives an empty string.
         */
        fun formatDate(calendar: Calendar?, format: String): String {
            if (calendar == null) return ""
            return formatDate(calendar.time, format)
        }

        /**
         * Day keys of the last 7 days: index 0 is today, index 6 six days ago.
         */
        fun getDateBeforeWeek(): ArrayList<String> {
            return getDaysBefore(7)
        }

        /**
         * Day keys of the last 30 days: index 0 is today, index 29 twenty-nine days ago.
         */
        fun getDateBeforeMonth(): ArrayList<String> {
            return getDaysBefore(30)
        }

        private fun getDaysBefore(days: Int): ArrayList<String> {
            val list = ArrayList<String>()
            val calendar = Calendar.getInstance()
            for (i in 0 until days) {
                list.add(formatDate(calendar.timeInMillis))
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            return list
        }

        /**
         * Day of the week of a day key, Sunday 1 to Saturday 7.
         */
        fun getDayOfWeek(dayKey: String): Int {
            val calendar = Calendar.getInstance()
            calendar.time = SimpleDateFormat(DAY_KEY_FORMAT, Locale.US).parse(dayKey)!!
            return calendar.get(Calendar.DAY_OF_WEEK)
        }

        /**
         * Label of bar x of the 30 day chart, x 0 being 29 days ago and 29 today, e.g. "17 Dec".
         */
        fun getDateFromDay(x: Int): String {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, x - 29)
            return formatDate(calendar.time, DAY_LABEL_FORMAT)
        }

        /**
         * Label of a day key, e.g. "17 Dec". A key that does not parse is returned as it is.
         */
        fun getDateFromDayUnlock(dayKey: String): String {
            val date = try {
                SimpleDateFormat(DAY_KEY_FORMAT, Locale.US).parse(dayKey)
            } catch (e: Exception) {
                null
            } ?: return dayKey
            return formatDate(date, DAY_LABEL_FORMAT)
        }

        /**
         * Short duration, e.g. "1h 5m"; under an hour only the minutes, e.g. "5m".
         */
        fun getFormateTimeFromdMillis(millis: Long): String {
            val hours = millis / (60 * 60 * 1000)
            val minutes = millis / (60 * 1000) % 60
            return if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
        }

        /**
         * Duration in words, e.g. "1 hour 5 minutes"; under an hour only the minutes.
         */
        fun getFormateTimeFromdMillisFull(millis: Long): String {
            val hours = millis / (60 * 60 * 1000)
            val minutes = millis / (60 * 1000) % 60
            val minutesText = "$minutes " + if (minutes == 1L) "minute" else "minutes"
            if (hours == 0L) return minutesText
            return "$hours " + (if (hours == 1L) "hour" else "hours") + " " + minutesText
        }

        fun addZero(number: Int): String {
            return if (number in 0..9) "0$number" else number.toString()
        }

        /**
         * 0 and 24 give 12, 13 to 23 give 1 to 11, anything else stays.
         */
        fun get12HoursFormat(hourOfDay: Int): Int {
            if (hourOfDay == 0 || hourOfDay == 24) return 12
            return if (hourOfDay > 12) hourOfDay - 12 else hourOfDay
        }

        /**
         * "AM" for hours 0 to 11 and 24, "PM" for 12 to 23.
         */
        fun getAmPmLabel(hourOfDay: Int): String {
            return if (hourOfDay in 12..23) "PM" else "AM"
        }

        fun getCurrentHourOfDay(): Int {
            return Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        }

        fun getCurrentMinuteOfHour(): Int {
            return Calendar.getInstance().get(Calendar.MINUTE)
        }

        fun getCurrentSecondOfMinute(): Int {
            return Calendar.getInstance().get(Calendar.SECOND)
        }

        /**
         * Today's day of the week, Sunday 1 to Saturday 7; the weekly report goes out on day 1.
         */
        fun getCurrentDay(): Int {
            return Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        }

        /**
         * Today's day of the week, Monday 1 to Sunday 7.
         */
        fun getCurrentDayOfWeek(): Int {
            val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            return if (day == Calendar.SUNDAY) 7 else day - 1
        }
    }
}

// UsageStatisticsHelper calls these without the class name
fun getCurrentHourOfDay(): Int = DateHelper.getCurrentHourOfDay()

fun getCurrentMinuteOfHour(): Int = DateHelper.getCurrentMinuteOfHour()

fun getCurrentSecondOfMinute(): Int = DateHelper.getCurrentSecondOfMinute()
