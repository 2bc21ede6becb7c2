/*
 * Shows a blocking screen for the package named in the launching intent, with a cause code
 * choosing the downtime or app-limit message. It reads the blocked app's icon and label from the
 * package manager and offers two exits: entering a passcode through PinActivity, which receives
 * the package name, or closing the whole task. Both buttons and the missing-extras path clear the
 * App.APP_LIMIT_CALL flag in App.application.memory before leaving.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.loadDrawable
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.Utils

class ForbidenActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forbiden_app)

        // finish() only schedules the close, so the rest of onCreate still runs here, with the
        // empty package name and cause -1 taken from the defaults below.
        if (!intent.hasExtra(AppModel.APP_PACKAGE_NAME) || !intent.hasExtra(AppModel.FORBIDEN_CAUSE)) {
            App.application.memory.saveBoolean(App.APP_LIMIT_CALL, false)
            finish()
        }

        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.act_forbiden_app_title)
        findViewById<ImageView>(R.id.backButton).visibility = View.INVISIBLE

        val blockedPackageName = intent.getStringExtra(AppModel.APP_PACKAGE_NAME) ?: ""
        val cause = intent.getIntExtra(AppModel.FORBIDEN_CAUSE, -1)

        // Any cause other than these two constants leaves the description text as the layout sets
        // it.
        if (cause == AppModel.FORBIDEN_CAUSE_DOWNTIME) {
            findViewById<TextView>(R.id.tvForbidenDescription).text = getString(R.string.act_forbiden_downtime)
        } else if (cause == AppModel.FORBIDEN_CAUSE_APP_LIMIT) {
            findViewById<TextView>(R.id.tvForbidenDescription).text = getString(R.string.act_forbiden_app_limit)
        }

        val pm = baseContext.packageManager

        // The label lookup sits in a try because getApplicationInfo throws for an unknown package;
        // the error is logged and the name text stays unchanged.
        if (Utils.isPackageInstalled(blockedPackageName, pm)) {
            val icon = pm.getApplicationIcon(blockedPackageName)
            loadDrawable(icon, findViewById<ImageView>(R.id.image), baseContext)
        }
        try {
            val ai = pm.getApplicationInfo(blockedPackageName, 0)
            findViewById<TextView>(R.id.tvAppName).text = pm.getApplicationLabel(ai).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<TextView>(R.id.btnEnterPasscode).setOnClickListener { view ->
            startAnimation(view)
            val intent = Intent(this@ForbidenActivity, PinActivity::class.java)
            intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_ENTER_PIN)
            intent.putExtra(AppModel.APP_PACKAGE_NAME, blockedPackageName)
            // With CLEAR_TOP, an existing PinActivity in the task is brought forward and the
            // activities above it are removed.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            App.application.memory.saveBoolean(App.APP_LIMIT_CALL, false)
            // Finishing before starting keeps this screen from staying behind the passcode screen.
            finish()
            startActivity(intent)
        }
        findViewById<TextView>(R.id.btnOk).setOnClickListener { view ->
            App.application.memory.saveBoolean(App.APP_LIMIT_CALL, false)
            startAnimation(view)
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            finishAffinity()
        }
    }

    /**
     * Called when the user leaves by Home, so the block screen does not stay in the background;
     * this path does not clear the flag.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        finish()
    }


}
