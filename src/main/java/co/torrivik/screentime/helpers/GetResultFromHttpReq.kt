/*
 * Callbacks that take a nullable string result on success or on failure.
 */
package co.torrivik.screentime.helpers

interface GetResultFromHttpReq {
    fun onSuccess(result: String?)
    fun onFail(result: String?)
}
