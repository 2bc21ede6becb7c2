package co.torrivik.screentime

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.EditText
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Pinview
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

/** Installs an app with a launcher activity ($pkg.MainActivity) and an icon, as the phone has it. */
fun installLauncherApp(pkg: String, label: String) {
    val pm = shadowOf(App.application.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    pm.setApplicationIcon(pkg, ColorDrawable(Color.GRAY))
}

/** Types a PIN into the PIN screen's boxes, one digit each. */
fun enterPin(activity: Activity, pin: String) {
    val pinview = activity.findViewById<Pinview>(R.id.pinview)
    pin.forEachIndexed { i, digit -> (pinview.getChildAt(i) as EditText).setText(digit.toString()) }
    shadowOf(Looper.getMainLooper()).idle()
}
