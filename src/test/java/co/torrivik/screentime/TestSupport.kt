package co.torrivik.screentime

import android.os.Looper
import appserver.AppServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the app's server stand-in on the port of the app's setting for each test. */
class ServerRule : ExternalResource() {
    lateinit var server: AppServer

    override fun before() {
        // Another test run on this machine may hold the port for a moment: wait for it.
        val end = System.currentTimeMillis() + 120000
        while (true) {
            try {
                server = AppServer.start(AppServer.DEFAULT_PORT)
                return
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(100)
            }
        }
    }

    override fun after() {
        server.stop()
    }
}

/**
 * Runs the main looper until [done] holds: network replies, coroutines and posted callbacks
 * arrive there. Fails after [timeoutMs].
 */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}
