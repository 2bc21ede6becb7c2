@file:JvmName("AsyncTaskHelperKt")

package co.torrivik.screentime.helpers

/**
 * Async task executor which handles running listener on a background thread.
 */
fun startAsyncTask(onAsyncTaskStarted: OnAsyncTaskStartedListener, waitUntilFinish: Boolean = false) {
    val asyncTaskHelper = AsyncTaskHelper(onAsyncTaskStarted)
    if (waitUntilFinish) {
        // get() blocks the calling thread until the background work has finished.
        asyncTaskHelper.execute().get()
    } else {
        asyncTaskHelper.execute()
    }
}
