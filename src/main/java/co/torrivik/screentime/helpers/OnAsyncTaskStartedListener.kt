/*
 * All four callbacks do nothing by default, so implementers override only the ones they need.
 */
package co.torrivik.screentime.helpers

interface OnAsyncTaskStartedListener {
    fun onPostExecute(result: String?) {}
    fun doInBackground(vararg params: String?) {}
    fun onPreExecute() {}
    fun onProgressUpdate(values: String?) {}
}
