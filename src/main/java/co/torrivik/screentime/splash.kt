/*
 * A startup screen that first clears unlock rows from the database for a set of dates, then routes
 * after a delay. The date list from DateHelper.getDateBeforeMonth becomes one comma-separated
 * string of quoted dates, which is passed to deleteMultiRaw between openDb and closeDb. callIntent
 * waits two seconds and then picks one screen. A first launch goes to Intro. A missing stored
 * email goes to SignIn. A news_post_url extra goes to NewsletterViewActivity. Otherwise it goes to
 * PinActivity, either to set a PIN or to enter one.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.models.AppModel

/**
 * Startup screen. It deletes the unlock rows of every date outside DateHelper.getDateBeforeMonth
 * (the last 30 days), then routes after a delay.
 */
class splash : MyBaseActivity() {
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val dbHelper=DBHelper(this)
        dbHelper.openDb()
        var monthDates=DateHelper.getDateBeforeMonth()
        var quotedDates=""
        for (date in monthDates)
        {
            // Each date is put in front, so the dates [a, b] give "'b','a',". The trailing comma
            // is cut off on the next line.
            quotedDates="'$date',$quotedDates"
        }
        // This needs at least one date, because an empty string makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        dbHelper.deleteMultiRaw(quotedDates.substring(0,quotedDates.length-1))
        dbHelper.closeDb()

        callIntent()
    }

    private fun callIntent() {

        Handler(Looper.getMainLooper()).postDelayed({
            // The flag is saved before Intro opens, so only the first launch shows it.
            if (!App.application.memory.getBoolean(App.FIRST_TIME)) {
                App.application.memory.saveBoolean(App.FIRST_TIME, true)
                startActivity(Intent(this@splash, Intro::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            } else {
                if (App.application.memory.getString(App.USER_EMAIL).length == 0) {
                    startActivity(Intent(this@splash, SignIn::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                } else {
                    val newsPostUrl = intent?.extras?.getString("news_post_url")
                    if(!newsPostUrl.isNullOrEmpty()){
                        val intent=Intent(this@splash, NewsletterViewActivity::class.java)
                        intent.putExtra("isFromSplash","1")
                        intent.putExtra("news_post_url", newsPostUrl)
                        intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }else {
                        val intent = Intent(this@splash, PinActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        // PinActivity gets this app's own package name, and the PIN mode depends
                        // on whether a PIN is already stored.
                        intent.putExtra(AppModel.APP_PACKAGE_NAME, App.application.packageName)
                        if (App.app.memory.getString(PinActivity.PIN_MEMORY_KEY).length == 0) {
                            intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
                        } else {
                            intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN)
                        }
                        startActivity(intent)
                    }
                }

                finish()
            }
        }, 2000)

    }


}
