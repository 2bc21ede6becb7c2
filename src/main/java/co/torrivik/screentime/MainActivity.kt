/*
 * Runs the main screen: on each resume it reloads usage and unlock statistics for the chosen day,
 * week or month interval into two app lists, two charts and a progress bar, then decides which
 * permission, subscription or newsletter prompt to show. Subscription state is kept in
 * App.application.memory. It is rebuilt from the stored purchase JSON on every resume and
 * rewritten by the Google Play Billing callbacks alreadyPurchased and
 * successfullyAcknowledgePurchased. A purchase is then confirmed with the server through
 * CustomHttpRequestKtx, whose onSuccess routes the reply by requestType. The three feature menus
 * show an interstitial ad once per stored flag before opening their screen, and the drawer holds
 * profile, PIN, newsletter and social links.
 */
package co.torrivik.screentime

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import co.torrivik.screentime.adapters.AppsAdapter
import co.torrivik.screentime.adapters.AppsChartAdapter
import co.torrivik.screentime.adapters.UnlockListAdapter
import co.torrivik.screentime.billing.BillingManager
import co.torrivik.screentime.billing.BillingProvider
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.CustomHttpRequestKtx
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.GetResultFromHttpReq
import co.torrivik.screentime.helpers.OnChartPreparedListener
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.SORT_BY_NUMERIC
import co.torrivik.screentime.helpers.UsageStatisticsHelper
import co.torrivik.screentime.helpers.alertDialog
import co.torrivik.screentime.helpers.getFirst
import co.torrivik.screentime.helpers.getHourlyPreciseUsageStatisticsApps
import co.torrivik.screentime.helpers.getTotalTime
import co.torrivik.screentime.helpers.openConfirmDialog
import co.torrivik.screentime.helpers.openSubscribeProForFirstDialog
import co.torrivik.screentime.helpers.openSubscribeToNewsLetter
import co.torrivik.screentime.helpers.openUsageStatisticsSettings
import co.torrivik.screentime.helpers.setDailyChart
import co.torrivik.screentime.helpers.setDailyChartUnlock
import co.torrivik.screentime.helpers.setMonthlyChart
import co.torrivik.screentime.helpers.setMonthlyChartUnlock
import co.torrivik.screentime.helpers.setProgressBarColor
import co.torrivik.screentime.helpers.setWeeklyChart
import co.torrivik.screentime.helpers.setWeeklyChartUnlock
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.OfflineStats
import co.torrivik.screentime.rest.ApiClient
import co.torrivik.screentime.services.Utils

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsResponseListener
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.kochava.base.Tracker

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*


class MainActivity : MyBaseActivity() ,
    BillingProvider, OnChartValueSelectedListener, GetResultFromHttpReq {

    lateinit var appAdapter: AppsAdapter
    lateinit var appChartAdapter: AppsChartAdapter
    lateinit var unlockListAdapter: UnlockListAdapter
    // Kept so onStop can cancel and dismiss whichever permission dialog toggleServices opened
    // last.
    var confirmAlertDialog: AlertDialog? = null
    // When true, alreadyPurchased opens the plan dialog as soon as billing reports back. It is set
    // by the Get Pro confirmation and by callStartPurchaseDialog when billing or the network is
    // not ready yet.
    private var isStartFlow: Boolean = false
    // Created in onCreate only when online, or lazily in callStartPurchaseDialog; onDestroy ends
    // its connection.
    var mBillingManager: BillingManager? = null
    private var mInterstitialAd: InterstitialAd? = null
    // Price tier chosen in successfullyAcknowledgePurchased from the SKU (10, 15 or 20);
    // receiveResponse reports it, and a value of 0 suppresses the purchase event.
    var price: Int = 0
    // Which feature screen to open once the interstitial is dismissed, fails or cannot load: 1 app
    // limits, 2 always allowed, 3 downtime; any other value opens nothing.
    var selectedFeature = 0
    // Set from the chosen SKU's originalPriceAmountMicros when the user continues in the plan
    // dialog.
    var selectedPlan : Long = 0
    var AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    var TAG="ORSON"
    // Backing list for the main apps recycler. refreshUsageStatistics clears and refills this same
    // object and then calls notifyDataSetChanged, instead of handing the adapter a new list.
    var appsList = ArrayList<AppModel>()
    // Backing list for the chart legend recycler; it is always refilled with at most the first
    // three apps.
    var appsChartList = ArrayList<AppModel>()
    // One of the companion INTERVAL_ constants; it drives the date range, the chart type and the
    // progress bar thresholds.
    var selectedInterval = INTERVAL_ONE_DAY
    // Number of apps shown in the main list until Show More switches it to
    // UsageStatisticsHelper.NO_LIMIT; with 10 apps, only the first 4 are listed at first.
    var selectedLimit = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The three per-feature ad flags are reset on every creation, so an unsubscribed user sees
        // one interstitial per feature per activity creation, and a subscribed user sees none.
        if (!App.application.memory.getBoolean(App.IS_SUBCRIBED)) {

            App.application.memory.saveBoolean("showAdViewOnFeatures1", true)
            App.application.memory.saveBoolean("showAdViewOnFeatures2", true)
            App.application.memory.saveBoolean("showAdViewOnFeatures3", true)
        } else {

            App.application.memory.saveBoolean("showAdViewOnFeatures1", false)
            App.application.memory.saveBoolean("showAdViewOnFeatures2", false)
            App.application.memory.saveBoolean("showAdViewOnFeatures3", false)
        }

        //setup Toolbar
        toolbarTitle.text = getString(R.string.act_main_title)
        drawer.useCustomBehavior(Gravity.START) //assign custom behavior for "Left" drawer
        drawer.setViewScale(Gravity.START, 0.8f) //set height scale for main view (0f to 1f)
        drawer.setViewElevation(Gravity.START, 20f) //set main view elevation when drawer open (dimension)
        drawer.setViewScrimColor(Gravity.START, Color.TRANSPARENT) //set drawer overlay coloe (color)
        drawer.setDrawerElevation(Gravity.START, 40f) //set drawer elevation (dimension)
        drawer.setRadius(Gravity.START, 25f) //set end container's corner radius (dimension)

        // Binds the drawer to the toolbar's hamburger icon; syncState must run after the listener
        // is set so the icon matches the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.app_name,
            R.string.app_name
        )
        drawer.setDrawerListener(toggle)
        toggle.syncState()
        toggle.drawerArrowDrawable.color = ContextCompat.getColor(this,R.color.white)
        backButton.visibility=View.GONE

        for(app in appsList) {
            if (!Utils.isPackageInstalled(
                    app.packageName,
                    packageManager
                )
            ) appsList.remove(app)
        }

        // Both adapters only show a toast with the package name on selection.
        appAdapter= AppsAdapter(appsList, this,object : AppsAdapter.OnAppSelectedListener {

            override fun onAppSelected(appModel: AppModel, position: Int) {
                Toast.makeText(this@MainActivity.baseContext, appModel.packageName, Toast.LENGTH_LONG).show()

            }

        }, R.layout.item_app)

        appChartAdapter = AppsChartAdapter(appsChartList, baseContext,object : AppsChartAdapter.OnAppSelectedListener {

            override fun onAppSelected(appModel: AppModel, position: Int) {
                Toast.makeText(this@MainActivity.baseContext, appModel.packageName, Toast.LENGTH_LONG).show()

            }

        }, R.layout.item_app_chart)

        unlockListAdapter= UnlockListAdapter(this, ArrayList())
         // Nested scrolling is turned off on all three recyclers so they scroll together with the
         // enclosing NestedScrollView instead of scrolling on their own.
         recycler.layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
        recyclerChartApps.layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)

        recycler.adapter=appAdapter
        recyclerChartApps.adapter=appChartAdapter
        recycler.isNestedScrollingEnabled = false
        recyclerChartApps.isNestedScrollingEnabled = false

        recyclerChart_unlock.layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
        recyclerChart_unlock.adapter=unlockListAdapter
        recyclerChart_unlock.isNestedScrollingEnabled = false


        // initView and setClick need the views and adapters above to exist, so they run after
        // them.
        initView()
        setClick()

        try {
            if (PublicMethod.isConnected(this)) {
                // Billing is set up only when online; a manager that already exists just
                // re-queries subscriptions. Any exception here is swallowed so the screen still
                // opens.
                if (mBillingManager == null) mBillingManager = BillingManager(this, this) else mBillingManager!!.queryPurchases(
                    BillingClient.SkuType.SUBS
                )
            }
        } catch (e: Exception) {
        }
        Utils.restartBackgroundService(this)

    }





    override fun onNothingSelected() {
        Log.d("ZB", "onNothingSelected")
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        Log.d(
            "ZB",
            "Value clicked: $e, highlight: $h"
        )
    }

    // Fills the drawer header from stored user data, sends the Firebase instance token to the
    // server when online, and scrolls to the top after a 100 ms delay. The delay lets the lists
    // lay out first, which can otherwise leave the scroll view partway down.
    private fun initView() {

        txt_name.text = App.application.memory.getString(App.USER_NAME)
        txt_email.text = App.application.memory.getString(App.USER_EMAIL)

        if (PublicMethod.isConnected(this)) {
            //For getting firebase token
            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {

                    override fun onSuccess(instanceIdResult: InstanceIdResult) {
                        Log.e(">>>>", "Firebase token received")
                        tokenApi(instanceIdResult.token)

                    }
                })
        }

        nestedScrool.postDelayed(object : Runnable {
            // Using handler with postDelayed called runnable run method

            override fun run() {
                nestedScrool.fullScroll(NestedScrollView.FOCUS_UP)

            }
        }, 100)

    }

    /**
    Here we registered all OnClick handlers
     */
    private fun setClick() {
         // Every drawer item that opens another in-app screen closes the drawer first, so the
         // drawer is shut when the user comes back.
         nav_newsletter_post.setOnClickListener {
            if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(
                GravityCompat.START
            )
            startActivity(Intent(this@MainActivity, NewsletterViewActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            ))
            PublicMethod.logSimpleEvent(Constants.blog_post_read)
        }

        // The label and PIN mode are chosen once, here, from whether a PIN is stored; a PIN set
        // later only changes them when the activity is created again.
        if (App.application.memory.getString(PinActivity.PIN_MEMORY_KEY).isEmpty()) {
            txt_pin.text = resources.getString(R.string.act_pin_set_pin)
            nav_pin.setOnClickListener(View.OnClickListener {
                startAnimation(it)
                startPinActivity(PinActivity.PIN_BEHAVIOUR_SET_PIN)
            })
        } else {
            txt_pin.text = resources.getString(R.string.act_pin_reset_pin)
            nav_pin.setOnClickListener(View.OnClickListener {
                startAnimation(it)
                startPinActivity(PinActivity.PIN_BEHAVIOUR_OLD_PIN)
            })
        }

         nav_request_new.setOnClickListener{

            if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(
                GravityCompat.START
            )
            val intent = Intent(this@MainActivity, RequestFeauterActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            startActivity(intent)

            PublicMethod.logSimpleEvent(Constants.request_a_new_feature)




        }



         nav_privacy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.privacyPolicy)))
            PublicMethod.logSimpleEvent(Constants.privacy_policy)

        }
         nav_profile.setOnClickListener{
             if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(
                 GravityCompat.START)

            startPinActivity(PinActivity.PIN_BEHAVIOUR_EDIT_PROFILE)

        }

        btn_logout.setOnClickListener(LogoutClickListener(this))


         nav_rateus.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.appLink)))
             PublicMethod.logSimpleEvent(Constants.rate_Us)

        }
         nav_blog.setOnClickListener {

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.blog)))

             PublicMethod.logSimpleEvent(Constants.blog_view)

         }

         nav_share.setOnClickListener {
            startActivity(
                Intent(android.content.Intent.ACTION_SEND).putExtra(
                    Intent.EXTRA_TEXT,
                    "I am using Stay Away app to stay focused & increase my productivity. I recommend this app to you." + " " + "Download app with below link:\n\n-" + Constants.appLink
                ).setType("text/plain")
            )

             PublicMethod.logSimpleEvent(Constants.share)

        }


         // Tries the page URL from PublicMethod.getFacebookPageURL first; if building or starting
         // that intent throws, the plain web link from Constants is opened instead.
         tv_fb.setOnClickListener {
            try {
                val facebookPageURL: String = PublicMethod.getFacebookPageURL(this)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(facebookPageURL)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.facebook)))
            }

             PublicMethod.logSimpleEvent(Constants.facebook_follow)

        }

         textViewIns.setOnClickListener {
            try {
                val url = Constants.instagram
                val intent = Intent(Intent.ACTION_VIEW)
                // Pinning the package makes the link open in that app; if the app is missing,
                // startActivity throws and the catch falls back to an unpinned view intent for the
                // same link.
                intent.setPackage("com.instagram.android")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage("com.instagram.android")
                intent.data = Uri.parse(url)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.instagram))
                startActivity(intent)
            }

             PublicMethod.logSimpleEvent(Constants.instagram_follow)

        }

        tv_twitter.setOnClickListener{
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.twitter))
            startActivity(intent)

             PublicMethod.logSimpleEvent(Constants.twitter_follow)

        }

        tv_linkin.setOnClickListener {
            val url = Constants.linkedIn
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Same app-first approach as above, with a browser fallback when no activity for
                // the pinned package can handle the link.
                intent.setPackage("com.linkedin.android")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            PublicMethod.logSimpleEvent(Constants.linkedin_follow)

        }

        btn_get_pro.setOnClickListener {

            // Not subscribed: confirming sets isStartFlow before getBillingManager queries
            // billing, so the plan dialog opens from alreadyPurchased. Already subscribed: only a
            // toast naming the stored product is shown.
            if(App.application.memory.getBoolean(App.IS_SUBCRIBED)!=true){

                PublicMethod.alertWithActions(
                    this@MainActivity,
                    getString(R.string.warning_subscribe_recommend),
                    getString(R.string.ok_btn_str),
                    getString(R.string.cancel_btn_str),
                    false,
                    object : YesNoInteface {
                        override fun onYesPress() {

                            setStartFlow(true)
                            getBillingManager()
                        }

                        override fun onNoPress() {
                        }
                    })
            }
            else{

                if (App.application.memory.getString("Subscribed_product").equals("3_months")) {
                    Toast.makeText(this@MainActivity, getString(R.string.subscribed_three_months), Toast.LENGTH_LONG).show()
                } else if (App.application.memory.getString("Subscribed_product").equals("6_months")) {
                    Toast.makeText(this@MainActivity, getString(R.string.subscribed_six_months), Toast.LENGTH_LONG).show()
                } else if (App.application.memory.getString("Subscribed_product").equals("1_year")) {
                    Toast.makeText(this@MainActivity, getString(R.string.subscribed_year), Toast.LENGTH_LONG).show()

                } else {
                    Toast.makeText(this@MainActivity,  getString(R.string.enjoy_Subscribe), Toast.LENGTH_LONG).show()
                }


            }


        }

        // Show More lifts the limit for the current interval; selectedLimit stays at NO_LIMIT for
        // later interval switches and resumes.
        btn_show_more.setOnClickListener {
            startAnimation(it)
            selectedLimit = UsageStatisticsHelper.NO_LIMIT
            refreshUsageStatistics(selectedInterval, selectedLimit)

        }

        // Each interval tab stores the interval, highlights itself, sets the range-bar end label,
        // reloads the statistics and logs its own analytics event.
        tvIntervalDay.setOnClickListener {
            selectedInterval = INTERVAL_ONE_DAY
            toggleIntervalLabel(selectedInterval)
            rangeBarEnd.text = getString(R.string.act_main_rangebar_end_day_value)
            refreshUsageStatistics(selectedInterval, selectedLimit)
            PublicMethod.logSimpleEvent(Constants.today_stat)
        }

        tvIntervalWeek.setOnClickListener {
            selectedInterval = INTERVAL_ONE_WEEK
            toggleIntervalLabel(selectedInterval)
            rangeBarEnd.text = getString(R.string.act_main_rangebar_end_week_value)
            refreshUsageStatistics(selectedInterval, selectedLimit)
            PublicMethod.logSimpleEvent(Constants.last_7_days_stat)
        }

        tvIntervalMonth.setOnClickListener {
            selectedInterval = INTERVAL_ONE_MONTH
            toggleIntervalLabel(selectedInterval)
            rangeBarEnd.text = getString(R.string.act_main_rangebar_end_month_value)
            refreshUsageStatistics(selectedInterval, selectedLimit)
            PublicMethod.logSimpleEvent(Constants.last_30_days_stat)
        }
        // Each menu opens its screen directly once its ad flag is false. Otherwise the flag is
        // cleared before the ad so the next tap skips the ad, and the screen opens from the ad
        // callbacks using selectedFeature.
        menu_applimit.setOnClickListener {

            selectedFeature=1
            if (!App.application.memory.getBoolean("showAdViewOnFeatures1")){
                openAppLimits()
            }
            else{
                App.application.memory.saveBoolean("showAdViewOnFeatures1", false)
             showInterstitial()

            }


        }
        menu_appallowed.setOnClickListener {
            selectedFeature=2
            if (!App.application.memory.getBoolean("showAdViewOnFeatures2")){
                openAlwaysAllowed()
            }
            else{
                App.application.memory.saveBoolean("showAdViewOnFeatures2", false)
                showInterstitial()
            }


        }
        menu_downtime.setOnClickListener {
            selectedFeature=3
            if (!App.application.memory.getBoolean("showAdViewOnFeatures3")){
                openDowntime()
            }
            else{
                App.application.memory.saveBoolean("showAdViewOnFeatures3", false)
                showInterstitial()
            }


        }
    }

    // Opens with FLAG_ACTIVITY_CLEAR_TOP so an existing instance in the task is brought back
    // rather than stacked again; the two methods below do the same for their screens.
    fun openAppLimits() {
        val intent = Intent(this, AppLimitsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        PublicMethod.logSimpleEvent(Constants.app_Limits)

    }

    fun openAlwaysAllowed() {
        val intent = Intent(
            this,
            AlwaysAllowedActivity::class.java
        ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

        PublicMethod.logSimpleEvent(Constants.always_Allowed)

    }

    fun openDowntime() {
        val intent = Intent(this, DowntimeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        PublicMethod.logSimpleEvent(Constants.downtime)

    }

    // Statistics are reloaded on every resume, so usage gathered while the app was in the
    // background is shown on return.
    override fun onResume() {
        super.onResume()

        rangeBarEnd.text = if (selectedInterval == INTERVAL_ONE_DAY) getString(R.string.act_main_rangebar_end_day_value) else if (selectedInterval == INTERVAL_ONE_WEEK) getString(R.string.act_main_rangebar_end_week_value) else getString(R.string.act_main_rangebar_end_month_value)
        refreshUsageStatistics(selectedInterval, selectedLimit)

        // The app-open ad runs only once per process: isAlreadyShown lives on the application
        // object and is never reset here.
        if (!App.application.isAlreadyShown) {
            App.application.isAlreadyShown = true
            App.application.appOpenManager?.is_main = true
            App.application.appOpenManager?.showAdIfAvailable()
        }
        callSubscribePopup()
    }

    // Runs on every resume and opens at most one of these, in order of priority: the first-run Pro
    // dialog, the plan dialog, or a permission dialog. It also keeps the newsletter topic
    // subscription in step with the stored flag and may open the newsletter dialog as well. It
    // reads both permission states first, because toggleServices needs them.
    private fun callSubscribePopup() {
        val isUsageAccessEnabled: Boolean = co.torrivik.screentime.helpers.isUsageAccessEnabled(baseContext)
        val isAccessibilityEnabled  : Boolean = isAccessibilitySettingsOn(baseContext)
        Log.d(
            "FLOW_ON",
            "MainActivity -> onResume _ usageAccess: $isUsageAccessEnabled accessibility: $isAccessibilityEnabled , turnOffStatus: ${getTurnOffStatus()}"
        )
        // With both permissions granted, the drawer is closed so the screen is fully visible.
        if (isUsageAccessEnabled && isAccessibilityEnabled) {
            if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(
                GravityCompat.START
            )

        } else{//False case

            getTurnOffStatus()

        }

        // The subscribed flag is rebuilt on each resume: it is cleared first and set back to true
        // only when stored purchase JSON exists and Gson turns it into a non-null Purchase. An
        // empty string leaves it false.
        App.application.memory.saveBoolean(App.IS_SUBCRIBED, false)
        Log.d(
            "orson",
            "sub-data present: " + App.application.memory.getString(App.USER_PURCHASE_DETAIL).isNotEmpty()
        )
        if (App.application.memory.getString(App.USER_PURCHASE_DETAIL).isNotEmpty()) {
            if (Gson().fromJson(
                    App.application.memory.getString(
                        App.USER_PURCHASE_DETAIL),Purchase::class.java
                ) != null
            ) App.application.memory.saveBoolean(
                App.IS_SUBCRIBED,
                true
            ) else App.application.memory.saveBoolean(App.IS_SUBCRIBED, false)
        }

        Log.d(
            "orson",
            "in " + intent.getBooleanExtra("isRegistered", false) + " is: " + App.isProPopupShowed
        )

        // isRegistered marks a launch right after registration. The Pro dialog is shown once per
        // process, since App.isProPopupShowed is set on any button press. Choosing yes opens the
        // plan dialog.
        if (intent.getBooleanExtra("isRegistered", false) && !App.isProPopupShowed) {

            openSubscribeProForFirstDialog(this,object : OnConfirmDialogClickListener {



                override fun onDialogButtonClicked(action: Int) {
                    App.isProPopupShowed = true
                    if (action == PopupHelper.DIALOG_ACTION_YES) {
                        callStartPurchaseDialog()
                    } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                        App.application.memory.saveBoolean(App.IS_SUBCRIBED, false)
                    }
                }
            })

        } else if (!App.application.memory.getBoolean(App.IS_SUBCRIBED) && !App.isProPopupShowed) {

            // showSubPlans and showAdView are one-shot flags that are cleared as soon as they are
            // read; only showSubPlans leads to any action, opening the plan dialog.
            if (App.application.memory.getBoolean("showSubPlans")) {
                App.application.memory.saveBoolean("showSubPlans", false)
                callStartPurchaseDialog()

            } else if (App.application.memory.getBoolean("showAdView")) {
                App.application.memory.saveBoolean("showAdView", false)

            }

        } else if (App.application.memory.getBoolean(App.IS_SUBCRIBED)) {
            // Subscribed users no longer see the Get Pro button; from here on only the permission
            // prompts apply.
            btn_get_pro.visibility = View.INVISIBLE
            toggleServices(isUsageAccessEnabled, isAccessibilityEnabled)

        } else {
            toggleServices(isUsageAccessEnabled, isAccessibilityEnabled)

        }
        // The extra is cleared so later resumes of this same intent do not open the first-run Pro
        // dialog again.
        intent.putExtra("isRegistered",false)


        Log.d("orson","subToNews: ${App.application.memory.getBoolean("isSubToNewsLetter")} ${App.application.memory.getString("lastTimeNewsSubDialogDisplayed")}")
        // The topic subscription is updated on every resume to match the stored flag, which
        // onSuccess sets after the server accepts the newsletter change.
        if (App.application.memory.getBoolean("isSubToNewsLetter")){
            FirebaseMessaging.getInstance().subscribeToTopic("stayaway_newsletter")
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("stayaway_newsletter")
            val lastTimeNewsSubDialogDisplayed = App.application.memory.getString("lastTimeNewsSubDialogDisplayed")
            var daysSinceNewsSubDialog = 0L

            // On the first time with no stored timestamp, the dialog opens at once unless a Pro
            // popup was already shown in this process. In that case the timestamp is not stored,
            // so the first-time check repeats on the next resume.
            if (lastTimeNewsSubDialogDisplayed == null || lastTimeNewsSubDialogDisplayed.isEmpty()){
                if (!App.isProPopupShowed) {
                    App.application.memory.saveString(
                        "lastTimeNewsSubDialogDisplayed",
                        System.currentTimeMillis().toString()
                    )
                    openNewsLetterSubDialog()
                }
            }else{
                // PublicMethod.dateDiff turns the stored millisecond timestamp into days; when no
                // timestamp exists the count stays 0 and the check below does nothing.
                daysSinceNewsSubDialog = PublicMethod.dateDiff(lastTimeNewsSubDialogDisplayed)
            }

            // Reopens the dialog when 5 or more days have passed since it was last shown and
            // restamps the time; a count of 4 waits.
            if (daysSinceNewsSubDialog >= 5){
                App.application.memory.saveString("lastTimeNewsSubDialogDisplayed",System.currentTimeMillis().toString())
                openNewsLetterSubDialog()
            }

        }
    }

    // Closes the permission dialog when the screen is hidden, so it is rebuilt fresh by the next
    // resume instead of staying attached.
    override fun onStop() {
        super.onStop()
        if (confirmAlertDialog != null) {
            confirmAlertDialog!!.cancel()
            confirmAlertDialog!!.dismiss()
        }
    }



    // Tags the request in flight so onSuccess knows how to handle the reply: 1 means purchase
    // verification, 2 means the newsletter status change, and -1 means idle.
    var requestType=-1

    /**
     * Reloads the most used apps list and the charts for the given interval.
     */
    fun refreshUsageStatistics(intervalType: Int, limit: Int = UsageStatisticsHelper.NO_LIMIT) {
        // Shows a loading state and hides both charts; each chart is made visible again by its own
        // OnChartPreparedListener callback in setupChart.
        tvTotalTime.text = getString(R.string.act_main_loading)

        tvAverageTime.text = ""
        progressBar.progress = 0

        chart.visibility = View.INVISIBLE
        chart_unlock.visibility=View.INVISIBLE
        var start: Calendar? = null
        val end: Calendar?
        val statType: String
        // intervalType must be one of the three companion constants; any other value leaves start
        // and end null, and the start!! below throws.
        if (intervalType == INTERVAL_ONE_DAY) {
            start = UsageStatisticsHelper.getCalendarOneDay(UsageStatisticsHelper.getMinusHourForWholeDay(), "refreshUsageStatistics")
            end = Calendar.getInstance()
            statType = OfflineStats.OFFLINE_STATS_TYPE_MAIN_DAY.toString()
        } else if (intervalType == INTERVAL_ONE_WEEK) {
            start = UsageStatisticsHelper.getCalendarOneWeek(UsageStatisticsHelper.getMinusHourForPastSevenDays(), "refreshUsageStatistics")
            end = Calendar.getInstance()
            statType = OfflineStats.OFFLINE_STATS_TYPE_MAIN_WEEK.toString()
        } else if (intervalType == INTERVAL_ONE_MONTH) {
            start =
                UsageStatisticsHelper.getCalendarOneMonth(UsageStatisticsHelper.getMinusHourForPast30Days(), "refreshUsageStatistics")
            end = Calendar.getInstance()
            statType = OfflineStats.OFFLINE_STATS_TYPE_MAIN_MONTH.toString()
        } else {
            statType = "-1"
            end = start
        }
        Log.d(
            "FLOW_CHART_",
            "ChartHelper -> setWeeklyChart _ mostUsedInOneHour in interval of:  start: ${DateHelper.formatDate(
                start,
                DateHelper.SIMPLE_DATE_FORMAT_EXTENDED
            )} end:  ${DateHelper.formatDate(end, DateHelper.SIMPLE_DATE_FORMAT_EXTENDED)}"
        )
        appsList.clear()
        appsChartList.clear()
        // Apps are always fetched with no limit and sorted by numeric usage. The display limit is
        // applied only when filling appsList, so the full list can still feed the chart legend and
        // the total time.
        val mostUsedApps = getHourlyPreciseUsageStatisticsApps(
            start!!,
            end!!,
            this,
            statType,
            UsageStatisticsHelper.NO_LIMIT,
            SORT_BY_NUMERIC
        )

        // The button is hidden only when there are apps and everything is already listed; with an
        // empty result it stays visible.
        btn_show_more.visibility = if (!mostUsedApps.isEmpty() && limit == UsageStatisticsHelper.NO_LIMIT) View.GONE else View.VISIBLE
        // getFirst trims to the limit: with 7 apps and a limit of 4, appsList holds the top 4
        // while appsChartList holds the top 3.
        if (limit == UsageStatisticsHelper.NO_LIMIT) appsList.addAll(mostUsedApps) else appsList.addAll(getFirst(mostUsedApps, limit))
        appsChartList.addAll(getFirst(mostUsedApps, 3))
        appAdapter.notifyDataSetChanged()
        appChartAdapter.notifyDataSetChanged()

        // Only the day view takes its total from the app list here; week and month set their total
        // and average later, from their chart callbacks.
        if (intervalType == INTERVAL_ONE_DAY) {
            val totalTime = getTotalTime(mostUsedApps as ArrayList<AppModel>)
            tvTotalTime.text = DateHelper.getFormateTimeFromdMillis(totalTime)
            setupProgressBar(totalTime)
        }

        setupChart()
        // While the list is limited, the scroll view is sent back to the top after the layout
        // change; with no limit the user stays where Show More was tapped.
        if (limit != UsageStatisticsHelper.NO_LIMIT) {
            nestedScrool.postDelayed(object : Runnable {
                // Using handler with postDelayed called runnable run method

                override fun run() {
                    nestedScrool.fullScroll(NestedScrollView.FOCUS_UP)

                }
            }, 1)

        }
    }

    // Marks the chosen tab with the filled background and primary text colour and resets the other
    // two to the outline style; a value outside the three constants changes nothing.
    fun toggleIntervalLabel(interval: Int) {

        if (interval == INTERVAL_ONE_DAY) {
            startAnimation(tvIntervalDay)
            tvIntervalDay.background = getDrawable(R.drawable.button_background)
            tvIntervalWeek.background = getDrawable(R.drawable.button_background_2)
            tvIntervalMonth.background = getDrawable(R.drawable.button_background_2)
            tvIntervalDay.setTextColor(ContextCompat.getColor(baseContext, R.color.colorPrimary))
            tvIntervalWeek.setTextColor(ContextCompat.getColor(baseContext, R.color.white))
            tvIntervalMonth.setTextColor(ContextCompat.getColor(baseContext, R.color.white))

        } else if (interval == INTERVAL_ONE_WEEK) {
            startAnimation(tvIntervalWeek)
            tvIntervalWeek.background = getDrawable(R.drawable.button_background)
            tvIntervalDay.background = getDrawable(R.drawable.button_background_2)
            tvIntervalMonth.background = getDrawable(R.drawable.button_background_2)
            tvIntervalWeek.setTextColor(ContextCompat.getColor(baseContext, R.color.colorPrimary))
            tvIntervalDay.setTextColor(ContextCompat.getColor(baseContext, R.color.white))
            tvIntervalMonth.setTextColor(ContextCompat.getColor(baseContext, R.color.white))

        } else if (interval == INTERVAL_ONE_MONTH) {
            startAnimation(tvIntervalMonth)
            tvIntervalMonth.background = getDrawable(R.drawable.button_background)
            tvIntervalWeek.background = getDrawable(R.drawable.button_background_2)
            tvIntervalDay.background = getDrawable(R.drawable.button_background_2)
            tvIntervalMonth.setTextColor(ContextCompat.getColor(baseContext, R.color.colorPrimary))
            tvIntervalWeek.setTextColor(ContextCompat.getColor(baseContext, R.color.white))
            tvIntervalDay.setTextColor(ContextCompat.getColor(baseContext, R.color.white))

        }
    }

    // Passes this app's package name and the requested PIN mode; PinActivity decides what to do
    // from PIN_BEHAVOUR.
    private fun startPinActivity(behaviour: Int) {
        val intent = Intent(this, PinActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
        intent.putExtra(PinActivity.PIN_BEHAVOUR, behaviour)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)

    }

    // Returns true when a PIN is stored; otherwise it shows a toast asking the user to set one
    // first and returns false.
    fun isPinSetuped(): Boolean {
        return if (App.application.memory.getString(PinActivity.PIN_MEMORY_KEY).isEmpty()) {
            Toast.makeText(baseContext, R.string.act_downtime_please_set_pin_first, Toast.LENGTH_LONG).show()
            false
        } else {
            true
        }
    }

    // Prompts for the first missing permission, checking usage access before accessibility. In
    // turn-off mode the dialogs use the disable texts, and answering no clears the turn-off
    // status, so later prompts use the turn-on texts. In turn-on mode answering no does nothing,
    // so the prompt can return on a later resume.
    fun toggleServices(isUsageAccessEnabled: Boolean, isAccessabilityEnabled: Boolean) {
        if (getTurnOffStatus()) {
            if (!isUsageAccessEnabled) { // Turn Off Behaviour

                Log.d("FLOW_", "MainActivity -> usage access is not enabled..")
                confirmAlertDialog = openConfirmDialog(
                    -1,
                    this,
                    layoutInflater,
                    R.string.act_main_popup_usage_access_popup_title,
                    R.string.act_main_popup_usage_access_disable_popup_text,
                    R.string.act_main_popup_usage_access_popup_yes,
                    R.string.act_main_popup_usage_access_popup_no,
                    R.drawable.screen_time,
                    object : OnConfirmDialogClickListener {

                        override fun onDialogButtonClicked(action: Int) {
                            if (action == PopupHelper.DIALOG_ACTION_YES) {
                                openUsageStatisticsSettings(
                                    this@MainActivity
                                )
                            } else if (action == PopupHelper.DIALOG_ACTION_NO) setTurnOffStatus(false)
                        }
                    }
                )
            } else {
                // This branch checks accessibility again with the activity context instead of
                // using the isAccessabilityEnabled argument.
                if (!isAccessibilitySettingsOn(this)) {

                    Log.d("FLOW_", "MainActivity -> accessibility is disabled..")
                    confirmAlertDialog = openConfirmDialog(-1,
                        this,
                        layoutInflater,
                        R.string.act_main_popup_accessiblity_popup_title,
                        R.string.act_main_popup_accessibility_disable_popup_text,
                        R.string.act_main_popup_usage_access_popup_yes,
                        R.string.act_main_popup_usage_access_popup_no,
                        R.drawable.app_limits,
                        object : OnConfirmDialogClickListener {

                            override fun onDialogButtonClicked(action: Int) {
                                if (action == PopupHelper.DIALOG_ACTION_YES) startAccessiblitySettingsActivity(
                                    this@MainActivity
                                ) else if (action == PopupHelper.DIALOG_ACTION_NO) setTurnOffStatus(false)
                            }
                        })
                }
            }
        } else { // Turn On Behaviour
            if (!isUsageAccessEnabled) {

                Log.d("FLOW_", "MainActivity -> usage access is not enabled..")
                confirmAlertDialog = openConfirmDialog(-1,
                    this,
                    layoutInflater,
                    R.string.act_main_popup_usage_access_popup_title,
                    R.string.act_main_popup_usage_access_popup_text,
                    R.string.act_main_popup_usage_access_popup_yes,
                    R.string.act_main_popup_usage_access_popup_no,
                    R.drawable.screen_time,
                    object : OnConfirmDialogClickListener {

                        override fun onDialogButtonClicked(action: Int) {
                            if (action == PopupHelper.DIALOG_ACTION_YES) openUsageStatisticsSettings(
                                this@MainActivity
                            )
                        }
                    })
            } else {
                Log.d("FLOW_", "MainActivity -> usage access is enabled..")
                if (!isAccessabilityEnabled) {

                    Log.d("FLOW_", "MainActivity -> accessibility is disabled..")
                    confirmAlertDialog = openConfirmDialog(-1,
                        this,
                        layoutInflater,
                        R.string.act_main_popup_accessiblity_popup_title,
                        R.string.act_main_popup_accessibility_popup_text,
                        R.string.act_main_popup_usage_access_popup_yes,
                        R.string.act_main_popup_usage_access_popup_no,
                        R.drawable.app_limits,
                        object : OnConfirmDialogClickListener {

                            override fun onDialogButtonClicked(action: Int) {
                                if (action == PopupHelper.DIALOG_ACTION_YES) startAccessiblitySettingsActivity(
                                    this@MainActivity
                                )
                            }
                        })
                }
            }
        }
    }

    // Reads the stored flag that selects the turn-off wording in toggleServices.
    private fun getTurnOffStatus(): Boolean {
        return App.application.memory.getBoolean(App.TURN_OFF_STATUS_MEMORY_KEY)
    }

    fun setTurnOffStatus(status: Boolean) {
        App.application.memory.saveBoolean(App.TURN_OFF_STATUS_MEMORY_KEY, status)
    }

    // Converts total milliseconds to whole minutes and shows them as a percentage of a cap: 6 h
    // for a day, 42 h for a week, and 180 h otherwise, with anything above the cap held at 100.
    // For example, 90 minutes in a day gives 90*100/360 = 25%, and 1260 minutes in a week gives
    // 1260*100/2520 = 50%.
    fun setupProgressBar(totalTime: Long) {

        val minutes = totalTime / 1000 / 60
        val hours = if (selectedInterval == INTERVAL_ONE_DAY) 6 else if (selectedInterval == INTERVAL_ONE_WEEK) 42 else 180
        var percentage = (minutes * 100 / (hours * 60)).toInt()
        if (percentage > 100) percentage = 100
        Log.d(
            "FLOW_PB_",
            "MainActivity -> setupProgressBar _ minutes: $minutes percentage: $percentage%"
        )
        progressBar.progress = percentage
        // Day colours: under 60 minutes green, 60 to 119 yellow, 120 up to 100000 red. Beyond
        // 100000 no colour is set and the previous colour stays.
        if (selectedInterval == INTERVAL_ONE_DAY) {
            if (0 <= minutes && minutes < 1 * 60) progressBar.setProgressBarColor(
                Color.GREEN
            ) else if (1 * 60 <= minutes && minutes < 2 * 60) progressBar.setProgressBarColor(
                Color.YELLOW
            ) else if (2 * 60 <= minutes && minutes <= 100000) progressBar.setProgressBarColor(
                Color.RED
            )
        } else if (selectedInterval == INTERVAL_ONE_MONTH) {
            // Month colours: under 1770 minutes green, 1770 to 3539 yellow, 3540 up to 1000000
            // red.
            if (0 <= minutes && minutes < 1770) progressBar.setProgressBarColor(
                Color.GREEN
            ) else if (1770 <= minutes && minutes < 3540) progressBar.setProgressBarColor(
                Color.YELLOW
            ) else if (3540 <= minutes && minutes <= 1000000) progressBar.setProgressBarColor(
                Color.RED
            )
        } else {
            // Any interval other than day or month uses the week limits: under 420 minutes (7 h)
            // green, 420 to 839 yellow, 840 up to 1000000 red.
            if (0 <= minutes && minutes < 7 * 60) progressBar.setProgressBarColor(
                Color.GREEN
            ) else if (7 * 60 <= minutes && minutes < 7 * 2 * 60) progressBar.setProgressBarColor(
                Color.YELLOW
            ) else if (7 * 2 * 60 <= minutes && minutes <= 1000000) progressBar.setProgressBarColor(
                Color.RED
            )
        }
    }

    // Draws the usage chart and the unlock chart for selectedInterval through the ChartHelper
    // functions, which receive lifecycleScope, and fills the unlock list from DBHelper. Each chart
    // becomes visible only inside its onAverageUsageCalculated callback, which undoes the hiding
    // done in refreshUsageStatistics.
    private fun setupChart() {
        if (selectedInterval == INTERVAL_ONE_DAY) {

            setDailyChart(
                chart,
                baseContext,
                lifecycleScope,
                object : OnChartPreparedListener {

                    // For a day, the total was already set from the app list, so this callback
                    // only reveals the chart and hides the spinner.
                    override fun onAverageUsageCalculated(averageTime: Long, totalTime: Long) {
                        chart!!.visibility = View.VISIBLE
                        progess.visibility = View.GONE
                    }

                    override fun onChartBitmapGenerated(bitmap: Bitmap) {}
                },
                false,
                this
            )

            lblInfo.text = "Today at " + DateHelper.formatDate(Date(), DateHelper.SIMPLE_DATE_FORMAT_DATE_TIME_ONLY)
            tvAverageTime.text = ""


            setDailyChartUnlock(
                chart_unlock,
                baseContext,
                lifecycleScope,
                object : OnChartPreparedListener {

                    override fun onAverageUsageCalculated(averageTime: Long, totalTime: Long) {
                        chart_unlock!!.visibility = View.VISIBLE
                        // In the unlock callbacks, totalTime holds the unlock count that is shown
                        // in the label.
                        lblInfounlock.text="Total Unlock: ${totalTime}"

                    }

                    override fun onChartBitmapGenerated(bitmap: Bitmap) {}
                },
                this
            )

            // The database is opened and closed around a single read on the calling thread, and
            // the per-app unlock sums for today's formatted date are passed to the unlock list.
            val dbHelper=DBHelper(this)
            dbHelper.openDb()

            val currentDate = DateHelper.formatDate(System.currentTimeMillis())
            val unlocks = dbHelper.get_logByTodaySum(currentDate)
            dbHelper.closeDb()
            this.unlockListAdapter.refreshData(unlocks)


        } else if (selectedInterval == INTERVAL_ONE_WEEK) {
            lblInfo.text = getString(R.string.act_main_average_time)
            setWeeklyChart(
                chart,
                baseContext,
                lifecycleScope,
                object : OnChartPreparedListener {

                    // For week and month, the total, the average and the progress bar all come
                    // from the chart's own calculation rather than from the app list.
                    override fun onAverageUsageCalculated(averageTime: Long, totalTime: Long) {
                        tvTotalTime.text = DateHelper.getFormateTimeFromdMillis(totalTime)
                        tvAverageTime.text = DateHelper.getFormateTimeFromdMillis(averageTime)
                        setupProgressBar(totalTime)
                        chart!!.visibility = View.VISIBLE
                        progess.visibility = View.GONE

                    }

                    override fun onChartBitmapGenerated(bitmap: Bitmap) {}
                },
                this
            )
            setWeeklyChartUnlock(
                chart_unlock,
                baseContext,
                lifecycleScope,
                object : OnChartPreparedListener {

                    override fun onAverageUsageCalculated(averageTime: Long, totalTime: Long) {
                        chart_unlock!!.visibility = View.VISIBLE
                        lblInfounlock.text="Total Unlock: ${totalTime}"

                    }

                    override fun onChartBitmapGenerated(bitmap: Bitmap) {}
                },
                this
            )
            // The unlock sum for the week runs from dates[6] to dates[0] of the list from
            // DateHelper.getDateBeforeWeek, so that list must hold at least 7 entries.
            val dates=DateHelper.getDateBeforeWeek()

            val dbHelper=DBHelper(this)
            dbHelper.openDb()
            val unlocks = dbHelper.get_logByDatsSum(dates[6],dates[0])
            dbHelper.closeDb()
            this.unlockListAdapter.refreshData(unlocks)



        } else if (selectedInterval == INTERVAL_ONE_MONTH) {
            lblInfo.text = getString(R.string.act_main_average_time)

            setMonthlyChart(
                chart,
                baseContext,
                lifecycleScope,
                object : OnChartPreparedListener {

                    override fun onAverageUsageCalculated(averageTime: Long, totalTime: Long) {
                        tvTotalTime.text = DateHelper.getFormateTimeFromdMillis(totalTime)
                        tvAverageTime.text = DateHelper.getFormateTimeFromdMillis(averageTime)
                        setupProgressBar(totalTime)
                        chart!!.visibility = View.VISIBLE
                        progess.visibility = View.GONE

                    }

                    override fun onChartBitmapGenerated(bitmap: Bitmap) {}
                },
                this
            )
            setMonthlyChartUnlock(
                chart_unlock,
                baseContext,
                lifecycleScope,
                object : OnChartPreparedListener {

                    override fun onAverageUsageCalculated(averageTime: Long, totalTime: Long) {
                        chart_unlock!!.visibility = View.VISIBLE
                        lblInfounlock.text="Total Unlock: ${totalTime}"

                    }

                    override fun onChartBitmapGenerated(bitmap: Bitmap) {}
                },
                this
            )
            // As for the week, but from dates[29] to dates[0], so getDateBeforeMonth must return
            // at least 30 entries.
            val dates=DateHelper.getDateBeforeMonth()


            val dbHelper=DBHelper(this)
            dbHelper.openDb()
            val unlocks = dbHelper.get_logByDatsSum(dates[29],dates[0])
            dbHelper.closeDb()
            this.unlockListAdapter.refreshData(unlocks)



        }
    }

    // Uploads the Firebase token together with the stored user id; TokenApiCallback receives the
    // call and the token to handle the reply.
    internal fun tokenApi(token: String) {



        val call = ApiClient.getSbAppInterface()
            .uploadToken(token, App.application.memory.getString(App.USER_ID))


        call!!.enqueue(TokenApiCallback(call, token))
    }


    // Each new purchase is handed back to the billing manager to be acknowledged; the list must
    // not be null.
    override fun successfullyPurchased(purchases: MutableList<Purchase>?) {
        for (purchase in purchases!!) {
            if (mBillingManager != null) mBillingManager!!.queryAcknowledge(
                purchase
            )
        }
    }

    var original_json = ""
    var purchase_signature = ""
    // Runs after a purchase is acknowledged. It maps the SKU to a price tier, sends the receipt
    // for server verification with requestType 1, and stores the purchase, its signature, its
    // original JSON, the subscribed flag and the product. Finally it either sends a newly
    // registered user on to set a PIN or re-checks permissions.
    override fun successfullyAcknowledgePurchased(purchases: Purchase?)
    {
        btn_get_pro.text="Remove ads"

        // The SKU is lower-cased before matching, so "3_MONTHS" also matches. An unknown SKU
        // leaves price and purchased_plan_sku at their previous values, which start at 0 and "".
        if (purchases?.sku.toString().toLowerCase() == "3_months") {
            price = 10
            purchased_plan_sku = "3_months"
        }
        else if (purchases?.sku.toString().toLowerCase() == "6_months") {
            price = 15
            purchased_plan_sku = "6_months"
        }
        else if (purchases?.sku.toString()
                .toLowerCase() == "1_year") {
            price = 20
            purchased_plan_sku = "1_year"
        }


        // Receipt fields are kept on the activity because receiveResponse sends them to Tracker
        // only after the server replies.
        original_json = purchases!!.originalJson!!
        purchase_signature = purchases!!.signature!!

        PublicMethod.ShowProgressDialog(this)
        // Set before the request is sent so that onSuccess passes the reply to receiveResponse.
        requestType=1
        val subscriptionMap: HashMap<String, String> = HashMap()
        subscriptionMap["purchased_product_id"] = purchased_plan_sku!!
        subscriptionMap["purchaseToken"] = purchases!!.purchaseToken.toString()
        subscriptionMap["user_email"] = App.application.memory.getString(App.USER_EMAIL)
        subscriptionMap["id"] = App.application.memory.getString(
            App.USER_ID
        )

        CustomHttpRequestKtx.sendHttpRequest(
            subscriptionMap,
            "verifyAndroidRecepitReal",
            this
        )

        PublicMethod.logPlanPurchased(purchases.sku, purchases.orderId)
        App.app.memory.saveString(
            App.USER_PURCHASE_DETAIL,
            Gson().toJson(purchases)
        )

        App.app.memory.saveString(
            "PURCHASE_SIGN",
            purchases.signature
        )
        App.app.memory.saveString(
            "PURCHASE_ORG_JSON",
            purchases.originalJson
        )

        App.app.memory.saveBoolean(App.IS_SUBCRIBED, true)

        App.app.memory.saveString("Subscribed_product",
            purchased_plan_sku)

        // Once the flag reads true, the Pro button is hidden and all three feature ad flags are
        // cleared, so the menus open their screens without ads.
        if (App.application.memory.getBoolean(
                App.IS_SUBCRIBED
            )
        ) {
            btn_get_pro.setVisibility(View.INVISIBLE)
            App.application.memory.saveBoolean("showAdViewOnFeatures1", false)
            App.application.memory.saveBoolean("showAdViewOnFeatures2", false)
            App.application.memory.saveBoolean("showAdViewOnFeatures3", false)
        }

        // A user arriving straight from registration goes on to set a PIN and this activity
        // finishes; any other user gets the permission prompts instead.
        if (intent.getBooleanExtra("isRegistered", false)) {
            val intent = Intent(this@MainActivity, PinActivity::class.java)
            intent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
            intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

            finish()
        } else {

            val isUsageAccessEnabled: Boolean = co.torrivik.screentime.helpers.isUsageAccessEnabled(baseContext)
            toggleServices(isUsageAccessEnabled, isAccessibilitySettingsOn(baseContext))
        }
    }


    // Shows progress and then queries the SKU details and current subscriptions; the progress is
    // dismissed by the SKU callback or by alreadyPurchased.
    override fun getBillingManager() {


        PublicMethod.ShowProgressDialog(this)


        handleManagerAndUiReady(
            Constants.skuIds.toMutableList()
        )

    }

    // Receives the current subscriptions. With no purchases, it clears the stored purchase, marks
    // the user unsubscribed, shows the Remove Ads button and turns the feature ads back on. With
    // purchases, it stores the first one and hides the button.
    override fun alreadyPurchased(purchases: Purchase.PurchasesResult?) {

        if (purchases != null) {
            if (purchases!!.purchasesList != null) Log.d("Hello", "purchases: " + purchases!!.purchasesList!!.size)
        }
        if (purchases?.purchasesList == null || purchases?.purchasesList!!.isEmpty()) {
            App.app.memory.saveString(App.USER_PURCHASE_DETAIL, "")
            App.app.memory.saveBoolean(App.IS_SUBCRIBED, false)


            btn_get_pro.text="Remove Ads"
            btn_get_pro.setVisibility(View.VISIBLE)
            App.application.memory.saveBoolean("showAdViewOnFeatures1", true)
            App.application.memory.saveBoolean("showAdViewOnFeatures2", true)
            App.application.memory.saveBoolean("showAdViewOnFeatures3", true)
        } else {
            var isSubcribed = false
            if (purchases?.purchasesList != null && !purchases?.purchasesList!!.isEmpty()) {
                isSubcribed = true
                App.app.memory.saveString(
                    App.USER_PURCHASE_DETAIL,
                    Gson().toJson(purchases?.purchasesList!!.get(0))
                )
            }
            if (isSubcribed) {
                App.app.memory.saveBoolean(App.IS_SUBCRIBED, true)
                btn_get_pro.setVisibility(View.INVISIBLE)
                App.application.memory.saveBoolean("showAdViewOnFeatures1", false)
                App.application.memory.saveBoolean("showAdViewOnFeatures2", false)
                App.application.memory.saveBoolean("showAdViewOnFeatures3", false)
            } else {
                App.app.memory.saveBoolean(App.IS_SUBCRIBED, false)

                btn_get_pro.text="Remove Ads"
                btn_get_pro.setVisibility(View.VISIBLE)
            }
        }



        PublicMethod.DismissProgress()
        // Continues a purchase the user already asked for, for example through Get Pro, or when
        // callStartPurchaseDialog had to create the billing manager first.
        if (isStartFlow) {
            callStartPurchaseDialog()
        }
    }

    // Caches the SKU details in Constants.skuDetailsListApp, which callStartPurchaseDialog reads
    // to build its plan buttons. It also asks for the purchased subscriptions; both calls do
    // nothing while mBillingManager is null.
    private fun handleManagerAndUiReady(skuList: List<String>)
    {
        // Setup List for subscription available products
        mBillingManager?.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, SkuDetailsResponseListener { responseCode, skuDetailsList ->

            Constants.skuDetailsListApp = skuDetailsList!!

            PublicMethod.DismissProgress()

        })

        // Init List for Purchased subscription
        mBillingManager?.queryPurchases(BillingClient.SkuType.SUBS)
    }

    fun isStartFlow(): Boolean {
        return isStartFlow
    }

    fun setStartFlow(startFlow: Boolean) {
        isStartFlow = startFlow
    }
    // Opens the plan picker. When offline or while no billing manager exists, it sets isStartFlow
    // and returns, so the dialog can be reopened once billing reports back. With no cached SKUs it
    // shows a toast and stops.
    fun callStartPurchaseDialog() {
        isStartFlow = false
        if (PublicMethod.isConnected(this)) {
            PublicMethod.DismissProgress()
            PublicMethod.ShowProgressDialog(this)
            if (mBillingManager == null) {
                isStartFlow = true
                mBillingManager = BillingManager(this, this)
                return
            }

            PublicMethod.DismissProgress()
            if (Constants.skuDetailsListApp.size == 0) {
                PublicMethod.showToastOnly(
                    this,
                    "No sku found",
                    R.string.error
                )
                return
            }


            // alertDialog is the top-level property imported from the helpers package, so a dialog
            // it already holds blocks a second one from being stacked.
            if (alertDialog != null && alertDialog!!.isShowing) return
            alertDialog = Dialog(this)
            val view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_upgrade_plan, null)
            val rdGrp = view.findViewById(R.id.rd_grp) as RadioGroup
            // The radio group is emptied first so the child index equals the SKU index: with three
            // SKUs, the second button is child 1 and maps to skuDetailsListApp[1].
            rdGrp.removeAllViews()

            for (j in 0 until Constants.skuDetailsListApp.size) {
                Log.e(">>>>", Gson().toJson(Constants.skuDetailsListApp[j]) + "..")
                val rdbtn = RadioButton(this)
                rdbtn.layoutParams =
                    RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                rdbtn.setPadding(5, 5, 0, 0)
                rdbtn.textSize = 15.0f
                rdbtn.gravity = Gravity.START
                rdbtn.text =
                    Html.fromHtml(
                        "<b>" + Constants.skuDetailsListApp[j].price + "</b>" + " - " + Constants.skuDetailsListApp[j].title
                    )
                rdGrp.addView(rdbtn)
            }
            val btn_cancel =
                view.findViewById(R.id.btn_cancel) as Button
            val btn_continue =
                view.findViewById(R.id.btn_continue) as Button

            btn_continue.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // An id of -1 means no plan is selected, which only shows a "Select plan"
                    // toast. Otherwise the dialog closes, the price is recorded and the purchase
                    // flow starts for the SKU at the checked button's index.
                    if (rdGrp!!.checkedRadioButtonId != -1) {
                        val checkedRbtn: RadioButton =
                            rdGrp.findViewById(
                                rdGrp.checkedRadioButtonId
                            )
                        alertDialog!!.dismiss()
                        PublicMethod.logSimpleEvent(Constants.subscription_Pop_up)
                        selectedPlan= Constants.skuDetailsListApp[rdGrp.indexOfChild(checkedRbtn)].originalPriceAmountMicros
                        mBillingManager!!.startPurchaseFlow(
                            Constants.skuDetailsListApp[rdGrp.indexOfChild(
                                checkedRbtn
                            )], BillingClient.SkuType.SUBS
                        )
                    } else PublicMethod.showToastOnly(
                        this@MainActivity,
                        "Select plan",
                        R.string.error
                    )
                }
            })

            btn_cancel.setOnClickListener(View.OnClickListener {
                alertDialog!!.dismiss()
            })

            alertDialog!!.setContentView(view)
            alertDialog!!.setCancelable(true)
            alertDialog!!.window!!
                .setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )

            alertDialog!!.show()
        } else {
            isStartFlow = true
            PublicMethod.showNetworkToast(this)
            return
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Ends the billing connection; any exception, including one from a null manager, is
        // ignored.
        try { mBillingManager!!.endconnection() } catch (e: Exception) { }

    }
    var purchased_plan_sku=""

    // Handles the reply by requestType: 2 marks the newsletter as subscribed and joins the topic,
    // and 1 passes the body to receiveResponse. The type is then reset to idle.
    override fun onSuccess(result: String?) {
        Log.d("orson","response ${result}")
        PublicMethod.DismissProgress()

        if (requestType==2){
            App.application.memory.saveBoolean("isSubToNewsLetter",true)
            FirebaseMessaging.getInstance().subscribeToTopic("stayaway_newsletter")
            Toast.makeText(this,"Status updated successfully",Toast.LENGTH_LONG).show()
        }else
            if (requestType==1)
                receiveResponse(result!!)

        requestType=-1
    }

    override fun onFail(result: String?) {

        PublicMethod.DismissProgress()
        PublicMethod.showErrorMsg(this)
    }

     // Sends the purchase event to Tracker only while the activity is still alive. "Trial_Active"
     // marks a trial and reports price 0; "SUBSCRIPTION_PURCHASED" clears the trial flag and
     // reports only when price is non-zero. Any other reply is ignored.
     fun receiveResponse(result: String) {


        if (!this@MainActivity.isFinishing && !this@MainActivity.isDestroyed) {


            Log.d("orson","result: $result")
            if (result.equals("Trial_Active")) {
                App.app.memory.saveBoolean("is_trial", true)
                price = 0
                Tracker.sendEvent(
                    Tracker.Event(18)
                        .setName(purchased_plan_sku)
                        .setPrice(price.toDouble())
                        .setGooglePlayReceipt(original_json, purchase_signature)
                )


            } else if (result.equals("SUBSCRIPTION_PURCHASED")) {

                App.app.memory.saveBoolean("is_trial", false)



                if (price != 0) Tracker.sendEvent(
                    Tracker.Event(6)
                        .setName(purchased_plan_sku)
                        .setPrice(price.toDouble())
                        .setGooglePlayReceipt(original_json, purchase_signature)
                )


            }

        }
    }

    // Any button marks App.isProPopupShowed, which keeps the Pro popups from showing for the rest
    // of the process; only yes contacts the server.
    fun openNewsLetterSubDialog() {


        openSubscribeToNewsLetter(this,object : OnConfirmDialogClickListener {



            override fun onDialogButtonClicked(action: Int) {
                App.isProPopupShowed = true
                if (action == PopupHelper.DIALOG_ACTION_YES) {

                    callServerToChangeStatus()

                } else if (action == PopupHelper.DIALOG_ACTION_NO) {

                }
            }
        })
    }

    // Sets requestType to 2 before sending, so onSuccess stores the newsletter flag once the
    // server accepts status "1" for this user id.
    fun callServerToChangeStatus(){
        requestType=2
        PublicMethod.ShowProgressDialog(this)


        val  requestParams =  HashMap<String, String>()
        requestParams["status"]="1"
        requestParams["id"]= App.application.memory.getString(App.USER_ID)

        CustomHttpRequestKtx.sendHttpRequest(requestParams,"changeNewsSubStatus",this)
    }



    // Loads an interstitial for AD_UNIT_ID. On success it calls showInterstitial, which now finds
    // the ad and shows it. On failure it opens the selected feature screen directly, so the user
    // is never left without the screen.
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,AD_UNIT_ID, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                adError.message?.let { Log.d(TAG, it) }
                mInterstitialAd = null
                // Without an ad the chosen screen opens at once.
                when (selectedFeature) { 1 -> openAppLimits() 2 -> openAlwaysAllowed() 3 -> openDowntime() }
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd
                showInterstitial()

            }
        })

    }

    // Shows the loaded ad, or loads one when none is ready. Dismissing the ad or failing to show
    // it clears the ad, so the next request loads a new one, and opens the screen chosen by
    // selectedFeature.
    private fun showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad was dismissed.")
                    mInterstitialAd = null
                    if (selectedFeature==1)
                        openAppLimits()
                    else
                        if (selectedFeature==2)
                            openAlwaysAllowed()
                        else
                        if (selectedFeature==3)
                            openDowntime()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(TAG, "Ad failed to show.")
                    mInterstitialAd = null
                    // The chosen screen opens as after a dismissed ad.
                    onAdDismissedFullScreenContent()
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad showed fullscreen content.")
                }
            }

                mInterstitialAd?.show(this)

        }else
            loadAd()

    }
    // Values for selectedInterval and the intervalType argument of refreshUsageStatistics.
    companion object {

        val INTERVAL_ONE_DAY = 1
        val INTERVAL_ONE_WEEK = 2
        val INTERVAL_ONE_MONTH = 3
    }

}
