/*
 * Keeps a count of unlocks per calendar date and hour of day in one SQLite table, and reads those
 * rows back as UnlockModel lists. openDb must run before any read or write, because every query
 * goes through the database field with !!. add_log is the write path: for the current date and
 * hour it either increments the existing row's count or inserts a new row with count 1. The
 * readers filter by an exact date or a date range, and the two Sum variants group rows by hour or
 * by date. The name properties feed both the CREATE TABLE in SqlConnection and every SQL string,
 * so these must stay in step.
 */
package co.torrivik.screentime.helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import co.torrivik.screentime.models.UnlockModel
import java.util.Calendar

class DBHelper(context: Context) {

    /**
     * Declared before connection on purpose, since SqlConnection's superclass constructor reads
     * context and DB_NAME while this object is still being initialized.
     */
    var context: Context? = context

    /**
     * These names are plain vars used both to create the table and to query it; changing one after
     * the table exists makes later SQL name a column or table that was never created.
     */
    var DB_NAME = "stayaway.db"
    var TABLE_COUNT = "counter"
    var _ID = "id"
    var TIMESTAMP = "timestamp"
    var COUNT = "count"
    var HOUR = "hour"

    /**
     * Stays null until openDb runs; every method below throws NullPointerException if it is called
     * earlier.
     */
    var database: SQLiteDatabase? = null
    var connection: SqlConnection? = SqlConnection()

    /**
     * getWritableDatabase opens the file, creating it and running SqlConnection.onCreate on first
     * use.
     */
    fun openDb() {
        database = connection!!.getWritableDatabase()
    }

    /**
     * Only the helper is closed; the database field keeps its reference and is not reset to null.
     */
    fun closeDb() {
        connection!!.close()
    }

    /**
     * Returns every row with its stored count; there is no ORDER BY, so the order is whatever
     * SQLite yields.
     */
    fun get_log(): List<UnlockModel> {
        val modelArrayList = ArrayList<UnlockModel>()
        var cursor = database!!.query(TABLE_COUNT, arrayOf("*"), null,
            null, null, null, null)
        // On an empty table the count check below skips the loop and an empty list is returned.
        cursor.moveToFirst()
        var id = 0
        var timestamp = ""
        var hour = 0
        var count = 0
        var model: UnlockModel
        if (cursor.count > 0) {
            // Column indices are looked up once and reused for every row.
            val idCol = cursor.getColumnIndex(_ID)
            val timeCol = cursor.getColumnIndex(TIMESTAMP)
            val hCol = cursor.getColumnIndex(HOUR)
            val cCol = cursor.getColumnIndex(COUNT)
            while (!cursor.isAfterLast) {
                id = cursor.getInt(idCol)
                timestamp = cursor.getString(timeCol)
                hour = cursor.getInt(hCol)
                count = cursor.getInt(cCol)
                model = UnlockModel(id, timestamp, hour, count)
                modelArrayList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return modelArrayList
    }

    /**
     * Matches the timestamp text exactly, so date must be in the same format DateHelper.formatDate
     * produced when the rows were written.
     */
    fun get_logByToday(date: String): List<UnlockModel> {
        val modelArrayList = ArrayList<UnlockModel>()
        var cursor = database!!.query(TABLE_COUNT, arrayOf("*"), TIMESTAMP + "=?",
            arrayOf(date), null, null, null)
        cursor.moveToFirst()
        var id = 0
        var timestamp = ""
        var hour = 0
        var count = 0
        var model: UnlockModel
        if (cursor.count > 0) {
            val idCol = cursor.getColumnIndex(_ID)
            val timeCol = cursor.getColumnIndex(TIMESTAMP)
            val hCol = cursor.getColumnIndex(HOUR)
            val cCol = cursor.getColumnIndex(COUNT)
            while (!cursor.isAfterLast) {
                id = cursor.getInt(idCol)
                timestamp = cursor.getString(timeCol)
                hour = cursor.getInt(hCol)
                count = cursor.getInt(cCol)
                model = UnlockModel(id, timestamp, hour, count)
                modelArrayList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return modelArrayList
    }

    /**
     * Groups one date's rows by hour, highest hour first; in each model the timestamp slot holds a
     * display label rather than the date.
     */
    fun get_logByTodaySum(date: String): List<UnlockModel> {
        val modelArrayList = ArrayList<UnlockModel>()

        var qry: String =
            "SELECT *," + "Sum(" + COUNT + ") AS Total " + "from " + TABLE_COUNT + " \n" +
                    "WHERE " + TIMESTAMP + "=? " +
                    "Group By " + HOUR + " " +
                    " ORDER BY " + HOUR + " " +
                    " DESC"


        val cursor = database!!.rawQuery(qry, arrayOf(date))
        cursor.moveToFirst()
        if (cursor.count > 0) {
            val idCol = cursor.getColumnIndex(_ID)
            val timeCol = cursor.getColumnIndex(TIMESTAMP)
            val hCol = cursor.getColumnIndex(HOUR)
            val cCol = cursor.getColumnIndex(COUNT)
            while (!cursor.isAfterLast) {
                // The label shows the hour in 12-hour form, e.g. "09 PM"
                val model = UnlockModel(cursor.getInt(idCol), DateHelper.addZero(DateHelper.get12HoursFormat(cursor.getInt(hCol))) + " " + DateHelper.getAmPmLabel(cursor.getInt(hCol)), cursor.getInt(hCol), cursor.getInt(cCol))
                modelArrayList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return modelArrayList
    }


    /**
     * BETWEEN is inclusive at both ends and compares text, so the range follows the string order
     * of the stored date format.
     */
    fun get_logByDats(startdate: String, enddate: String): List<UnlockModel> {
        val modelArrayList = ArrayList<UnlockModel>()
        var cursor = database!!.query(TABLE_COUNT, arrayOf("*"), "(" + TIMESTAMP + " BETWEEN ? AND ?" + ")", arrayOf(startdate, enddate), null, null, null)
        cursor.moveToFirst()
        var id = 0
        var timestamp = ""
        var hour = 0
        var count = 0
        var model: UnlockModel
        if (cursor.count > 0) {
            val idCol = cursor.getColumnIndex(_ID)
            val timeCol = cursor.getColumnIndex(TIMESTAMP)
            val hCol = cursor.getColumnIndex(HOUR)
            val cCol = cursor.getColumnIndex(COUNT)
            while (!cursor.isAfterLast) {
                id = cursor.getInt(idCol)
                timestamp = cursor.getString(timeCol)
                hour = cursor.getInt(hCol)
                count = cursor.getInt(cCol)
                model = UnlockModel(id, timestamp, hour, count)
                modelArrayList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return modelArrayList
    }

    /**
     * Produces one model per date, ordered by timestamp text descending, with count taken from the
     * summed Total column. For example, a date with hour 9 (count 2) and hour 10 (count 3) yields
     * one model with count 5; its id and hour come from whichever row SQLite keeps for that group.
     */
    fun get_logByDatsSum(startdate: String, enddate: String): List<UnlockModel> {
        val modelArrayList = ArrayList<UnlockModel>()

        var qry: String =
            "SELECT *," + "Sum(" + COUNT + ") AS Total " + "from " + TABLE_COUNT + " \n" +
                    "WHERE " + "(" + TIMESTAMP + " BETWEEN ? AND ?" + ")" + " " +
                    "Group By " + TIMESTAMP + " " +
                    " ORDER BY " + TIMESTAMP + " " +
                    " DESC"


        val cursor = database!!.rawQuery(qry, arrayOf(startdate, enddate))
        cursor.moveToFirst()
        var id = 0
        var timestamp = ""
        var hour = 0
        var count = 0
        if (cursor.count > 0) {
            val idCol = cursor.getColumnIndex(_ID)
            val timeCol = cursor.getColumnIndex(TIMESTAMP)
            val hCol = cursor.getColumnIndex(HOUR)
            val cCol = cursor.getColumnIndex("Total")
            while (!cursor.isAfterLast) {
                id = cursor.getInt(idCol)
                timestamp = cursor.getString(timeCol)
                hour = cursor.getInt(hCol)
                count = cursor.getInt(cCol)
                val model = UnlockModel(id, timestamp, hour, count)
                modelArrayList.add(model)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return modelArrayList
    }

    /**
     * Only timestamp is bound as a parameter; hour is written into the SQL as an integer literal.
     */
    fun isHourExists(
        timestamp: String,
        hour: Int
    ): Boolean {
        val sql =
            "SELECT  *  FROM " + TABLE_COUNT + " WHERE " + TIMESTAMP + "=? AND " + HOUR + " =" + hour
        val cursor = database!!.rawQuery(sql, arrayOf(timestamp))
        var exists = false
        if (cursor != null) {
            exists = cursor.getCount() > 0
        }
        cursor.close()
        return exists
    }

    /**
     * Reads the count of the first matching row, or returns 0 when there is no row for that date
     * and hour.
     */
    fun getHourCount(
        timestamp: String,
        hour: Int
    ): Int {
        var count = 0
        val sql =
            "SELECT  *  FROM " + TABLE_COUNT + " WHERE " + TIMESTAMP + "=? AND " + HOUR + "=" + hour
        val cursor = database!!.rawQuery(sql, arrayOf(timestamp))
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex(COUNT))
        }
        cursor.close()
        return count
    }

    /**
     * Uses read-then-write: the existence check and the current count are read before the update.
     * For example, a third unlock at 14:xx finds count 2 and writes 3.
     */
    fun add_log() {
        val values = ContentValues()
        val date = DateHelper.formatDate(System.currentTimeMillis())
        val c = Calendar.getInstance()
        // HOUR_OF_DAY gives 0 to 23, so 2 PM is stored as 14.
        val hour = c[Calendar.HOUR_OF_DAY]
        values.put(TIMESTAMP, date)
        values.put(HOUR, hour)
        Log.e(">>>>>>>>$date", "$hour...")
        if (isHourExists(date, hour)) {
            // The count is put as a string; SQLite's integer column affinity stores text such as
            // "3" as the integer 3.
            values.put(COUNT, (getHourCount(date, hour) + 1).toString())
            database!!.update(
                TABLE_COUNT,
                values,
                TIMESTAMP + "='" + date + "' AND " + HOUR + "=" + hour,
                arrayOf<String>()
            )
        } else {
            values.put(COUNT, 1)
            database!!.insert(TABLE_COUNT, null, values)
        }
        // Logs whether the row for this date and hour exists after the write.
        Log.e(">>>>>>>>" + isHourExists(date, hour), "$hour...")
    }

    /**
     * Always inserts a fresh row with count 1, pairing the caller's timestamp with the current
     * hour. No existence check is made, so a second row for the same date and hour can appear, and
     * getHourCount then reads only the first one.
     */
    fun add_templog(timestamp: String) {
        val values = ContentValues()
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        values.put(TIMESTAMP, timestamp)
        values.put(HOUR, hour)
        values.put(COUNT, 1)
        database!!.insert(TABLE_COUNT, null, values)
    }

    /**
     * The keptDates text is pasted as-is into the NOT IN list, so text values need their own
     * quotes, e.g. "'a','b'". Every row whose timestamp is not listed is deleted, and the result is
     * always 0.
     */
    fun deleteMultiRaw(keptDates: String): Int {
        database!!.execSQL(
            "DELETE FROM " + TABLE_COUNT + " WHERE " + TIMESTAMP + " NOT IN (" + keptDates + ")",
            arrayOf()
        )
        return 0
    }

    /**
     * Declared inner so it can read the outer class's name properties. Version 1 means onCreate
     * runs only when the database file does not yet exist.
     */
    inner class SqlConnection : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Builds the schema: an autoincrement integer id, the timestamp as text, and count and
            // hour as integers.
            val command = "CREATE TABLE " + TABLE_COUNT + " (" + _ID +
                    "  integer primary key autoincrement ," + TIMESTAMP +
                    "  text ," + COUNT + " integer ," + HOUR + " integer )"

            db.execSQL(command)
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
        }
    }

}
