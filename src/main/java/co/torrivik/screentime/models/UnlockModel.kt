/*
 * Holds an id, hour, count and a timestamp string that init copies in.
 */
package co.torrivik.screentime.models

class UnlockModel(var id: Int, timestamp: String, var hour: Int, var count: Int) {
    var timestamp: String = ""

    init {
        this.timestamp = timestamp

    }
}
