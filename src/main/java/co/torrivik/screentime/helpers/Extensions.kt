/*
 * Helpers for the app: they save the auto-check app list as JSON and read it back from one
 * shared-preferences file and key, run a pre, background and post sequence on coroutines, and read
 * an activity's display metrics.
 */
package co.torrivik.screentime.helpers

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import co.torrivik.screentime.models.AutoCheckApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun retrieveAutoCheckAppsState(context: Context): ArrayList<AutoCheckApp> {
    val sharedPrefs = context.getSharedPreferences("AUTO_CHECK_APPS", Context.MODE_PRIVATE)
    val savedState = sharedPrefs.getString("AUTO_CHECK_KEY", null)

    // With no saved string, this returns a new empty list, so it works before the first save.
    return if (savedState == null) ArrayList() else {
        // The TypeToken keeps the generic list type; Gson builds an ArrayList for a List type, so
        // the cast succeeds.
        val type = object : TypeToken<List<AutoCheckApp?>?>() {}.type
        Gson().fromJson<Any>(savedState, type) as ArrayList<AutoCheckApp>
    }
}

fun saveAutoCheckAppsStateLocally(context: Context, value: ArrayList<AutoCheckApp>) {
    context.getSharedPreferences(
        "AUTO_CHECK_APPS", Context.MODE_PRIVATE
    )
        .edit()
        .apply {
            putString("AUTO_CHECK_KEY", Gson().toJson(value))
            // Editor.apply returns at once and writes to disk in the background.
            apply()
        }
}

fun <R> executeAsyncTask(
    scope: CoroutineScope,
    onPreExecute: () -> Unit,
    doInInBackground: () -> R,
    onPostExecute: (R) -> Unit
): Job = scope.launch {
    // The pre and post callbacks run on the scope's own dispatcher; only the work block moves to
    // the IO pool.
    onPreExecute()
    val result = withContext(Dispatchers.IO) {
        doInInBackground()
    }
    onPostExecute(result)
}

fun <P, R> executeAsyncTask(
    scope: CoroutineScope,
    onPreExecute: () -> Unit,
    doInInBackground: suspend (suspend (P) -> Unit) -> R,
    onPostExecute: (R) -> Unit,
    onProgressUpdate: (P) -> Unit
): Job = scope.launch {
    onPreExecute()
    val result = withContext(Dispatchers.IO) {
        doInInBackground {
            // Each progress value switches to the main thread, and the background work waits until
            // onProgressUpdate returns.
            withContext(Dispatchers.Main) {
                onProgressUpdate(it)
            }
        }
    }
    onPostExecute(result)
}

@Suppress("DEPRECATION")
fun Activity.displayMetrics(): DisplayMetrics {
    val displayMetrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics
}
