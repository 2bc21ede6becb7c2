/*
 * Shows which blocked app was requested and lets the user unblock it for a while, either for five
 * minutes or for a chosen number of hours and minutes. The package name comes from the launching
 * intent and fills in the app's icon and label. Either button builds an expiry Calendar and stores
 * an AppModel carrying that package and expiry in the static
 * MyAccessibility.tempAllowedApplication field, where other code can read it. It then launches the
 * app through startTempAllowedApplication and calls finishAffinity, in that order.
 */
package co.torrivik.screentime

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import co.torrivik.screentime.helpers.OnValueEnterListener
import co.torrivik.screentime.helpers.Popupable
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.loadDrawable
import co.torrivik.screentime.helpers.openNumberPickerDialog
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.MyAccessibility
import co.torrivik.screentime.services.Utils
import java.util.Calendar

class TempAllowedActivity : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_allowed)

        // Keeps a reference to the activity, because inside the anonymous listener objects below
        // `this` means the listener, not the activity.
        var context = this
        val toolbarTitle: TextView = findViewById(R.id.toolbarTitle)
        toolbarTitle.text = getString(R.string.app_name)
        val backButton: ImageView = findViewById(R.id.backButton)
        backButton.visibility = View.GONE

        if (!intent.hasExtra(AppModel.APP_PACKAGE_NAME)) {
            Log.d("FLOW_A_DOWNTIME_", "MyAccessibility ->not found ")
            finish()
        }

        Log.d("FLOW_A_DOWNTIME_", "MyAccessibility -> found ")
        var forbidenAppPackageName = intent.getStringExtra(AppModel.APP_PACKAGE_NAME) ?: ""
        val pm: PackageManager = baseContext.packageManager
        // The icon is only loaded for an installed package, so the layout's default image stays
        // otherwise.
        if (Utils.isPackageInstalled(forbidenAppPackageName, pm)) {
            val icon: Drawable = pm.getApplicationIcon(forbidenAppPackageName)
            val image: ImageView = findViewById(R.id.image)
            loadDrawable(icon,image,baseContext)
        }
        // getApplicationInfo throws NameNotFoundException for an unknown package; the empty catch
        // leaves tvAppName as the layout set it.
        try {
            val applicationInfo: ApplicationInfo =
                pm.getApplicationInfo(forbidenAppPackageName, 0)
            findViewById<TextView>(R.id.tvAppName).text =
                pm.getApplicationLabel(applicationInfo).toString()
        } catch (e: java.lang.Exception) {
        }
        findViewById<TextView>(R.id.btnOneTime).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val expiry =  Calendar.getInstance()
                // Expiry is five minutes from now; for example, a tap at 14:00 stores 14:05.
                expiry.add(Calendar.MINUTE, 5)
                // This single static slot holds only one temporarily allowed app, so each
                // assignment replaces any earlier one.
                MyAccessibility.tempAllowedApplication = (AppModel(
                    "",
                    forbidenAppPackageName,
                    0L,
                    0L,
                    0,
                    expiry
                ))

                //finish and open requested app
                startTempAllowedApplication(forbidenAppPackageName)
                // Runs after the launch request, so this activity and the ones below it in the
                // task with the same affinity close, and the opened app is left in front.
                finishAffinity()
            }

        })
        findViewById<TextView>(R.id.btnEnterDuration).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                openNumberPickerDialog(0,
                    24,
                    0,
                    0,
                    60,
                    0,
                    AppModel(),
                    -1,
                    this@TempAllowedActivity,
                    layoutInflater,
                    R.string.act_app_limits_enter_duration_title,R.string.act_app_limits_enter_duration_continue,
                    R.drawable.app_limits,
                    NumberPicker.Formatter { value -> "$value h" },
                    NumberPicker.Formatter { value -> "$value m" },
                    object : OnValueEnterListener {
                        override fun onValueEntered(text: String?, model: Popupable, index: Int) {
                            try {
                                val expiry =  Calendar.getInstance()
                                val hours = text!!.split(":")[0].toLong()
                                val minutes = text.split(":")[1].toLong()

                                Log.d("FLOW_NP_", "text: $text , hour: $hours")
                                // Calendar.add carries the overflow into the next day; for
                                // example, 23:00 plus "2:15" becomes 01:15 the following day.
                                expiry.add(Calendar.HOUR_OF_DAY, hours.toInt())
                                expiry.add(Calendar.MINUTE, minutes.toInt())
                                Toast.makeText(baseContext, text, Toast.LENGTH_LONG).show()

                                MyAccessibility.tempAllowedApplication = (AppModel(
                                    "",
                                    forbidenAppPackageName,
                                    0L,
                                    0L,
                                    0,
                                    expiry
                                ))

                                //finish and open requested app
                                startTempAllowedApplication(forbidenAppPackageName)
                                finishAffinity()
                            } catch (exp: java.lang.Exception) {
                                // Any parse failure ends here, so nothing is stored and no app is
                                // launched.
                                var errorTxt = getString(R.string.act_app_limits_popup_enter_valid_hour)
                                PublicMethod.showToastOnly(context,errorTxt,R.string.error)
                            }
                        }
                    })
            }

        })
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity or is not
     * installed; in that case nothing opens, only an error is logged, and the callers still
     * finish.
     */
    fun startTempAllowedApplication(pckName: String) {
        val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(pckName)

        if (launchIntent != null) {
            Log.d("FLOW_A", "TempAllowedActivity -> startTempAllowedApplication launchIntent not null: " + pckName);
            startActivity(launchIntent);
        } else {
            Log.e("FLOW_A", "TempAllowedActivity -> startTempAllowedApplication launchIntent NULL: " + pckName);
        }

    }
}
