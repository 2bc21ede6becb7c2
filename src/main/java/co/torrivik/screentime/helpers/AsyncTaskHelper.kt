/*
 * Runs an AsyncTask whose stages are all handed to an OnAsyncTaskStartedListener: the pre-execute
 * step, background work with the string parameters, progress updates and the post-execute step.
 */
package co.torrivik.screentime.helpers

import android.os.AsyncTask

/**
 * Async task helper which handles running listener on a background thread.
 */
class AsyncTaskHelper(var onAsyncTaskStarted: OnAsyncTaskStartedListener) :
    AsyncTask<String, String, String>() {

    @Suppress("KDocMissingDocumentation")
    override fun onPreExecute() {
        super.onPreExecute()
        onAsyncTaskStarted.onPreExecute()
    }

    @Suppress("KDocMissingDocumentation")
    override fun doInBackground(vararg params: String): String {
        onAsyncTaskStarted.doInBackground(*params)
        // The listener's own result is dropped, so onPostExecute always receives this empty
        // string.
        return ""
    }

    @Suppress("KDocMissingDocumentation")
    override fun onProgressUpdate(vararg values: String?) {
        super.onProgressUpdate(*values)
        onAsyncTaskStarted.onProgressUpdate(values.toString())
    }

    @Suppress("KDocMissingDocumentation")
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        onAsyncTaskStarted.onPostExecute(result)
    }

}
