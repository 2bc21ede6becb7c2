/*
 * Runs a six-page onboarding pager: four information pages, then pages asking for accessibility
 * and usage access, and finally a hand-off to sign-in or PIN entry. setData wires the ViewPager,
 * its IntroAdapter, the page indicator and the buttons. Both onPageSelected and onResume call
 * callVisibility, so the permission button matches the current page and whether access is granted,
 * including after the user comes back from system settings. Next moves forward one page until the
 * last page, where it becomes Done. Done and Skip both go through callIntent, which picks the next
 * screen from the stored user email.
 */
package co.torrivik.screentime

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.ParallaxPageTransformer
import co.torrivik.screentime.helpers.isUsageAccessEnabled
import co.torrivik.screentime.helpers.openUsageStatisticsSettings
import co.torrivik.screentime.models.AppModel
import me.relex.circleindicator.CircleIndicator

class Intro : MyBaseActivity() {
    /**
     * The four arrays are indexed by page position, so they must keep the same length. getCount
     * and the last-page checks both use descriptions.size.
     */
    val descriptions = arrayOf(R.string.onboard_desc_one,
        R.string.onboard_desc_two,R.string.onboard_desc_three,R.string.onboard_desc_four,R.string.onboard_desc_accessibility,R.string.onboard_desc_usage)
    val titles = arrayOf(R.string.onboard_title_one,
        R.string.onboard_title_two,R.string.onboard_title_three,R.string.onboard_title_four,R.string.onboard_title_accessibility,R.string.onboard_title_usage)
    /**
     * Entries 0 to 3 reuse the description strings, but callVisibility hides btn_setting on those
     * pages, so only the allow_access and allow_usage labels are ever seen.
     */
    val buttonTitles = arrayOf(R.string.onboard_desc_one,
        R.string.onboard_desc_two,R.string.onboard_desc_three,R.string.onboard_desc_four,R.string.allow_access,R.string.allow_usage)

    val images = arrayOf(R.drawable.world,R.drawable.brain,R.drawable.eye,R.drawable.inner_peace,
        R.drawable.app_limits,R.drawable.screen_time)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        setData()
    }
    override fun onResume() {
        super.onResume()
        // Checks access again on each return to the screen, so granting usage access in settings
        // and coming back to page 5 swaps the button for txt_setting. The null check skips this
        // when the layout has no pager.
        if (findViewById<View?>(R.id.view_pager) != null) {
            callVisibility()
            findViewById<ViewPager>(R.id.view_pager).adapter!!.notifyDataSetChanged()
        }
    }
    private fun setData() {
        findViewById<ViewPager>(R.id.view_pager).adapter = IntroAdapter()
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById(R.id.view_pager))
        findViewById<ViewPager>(R.id.view_pager).setPageTransformer(true, ParallaxPageTransformer());
        // ViewPager raises any limit below 1 to its default of 1, so the neighbouring pages are
        // still kept alive.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 0
        findViewById<ViewPager>(R.id.view_pager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.txt_skip).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_setting).setText(buttonTitles[position])
                // With six pages, positions 0 to 4 show Next and Skip, and position 5 hides Skip
                // and shows Done.
                if (position < descriptions.size - 1) {
                    findViewById<TextView>(R.id.txt_next).setText(getString(R.string.next))
                } else {
                    findViewById<TextView>(R.id.txt_skip).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.txt_next).setText(getString(R.string.done))
                }
                callVisibility()
            }
        })
        findViewById<Button>(R.id.btn_setting).setOnClickListener {
            performClickBtn()
        }
        // callVisibility runs while the pager is still at item 0, so the button and the setting
        // text both start hidden.
        callVisibility()
        findViewById<ViewPager>(R.id.view_pager).setCurrentItem(0)
        findViewById<TextView>(R.id.txt_next).setOnClickListener {
            // On the last page this leaves the intro; on any other page it scrolls smoothly
            // forward by one, for example from 2 to 3.
            if (findViewById<ViewPager>(R.id.view_pager).currentItem == descriptions.size - 1) {
                callIntent()
                finish()
            } else {
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(findViewById<ViewPager>(R.id.view_pager).currentItem + 1, true)
            }
        }
        findViewById<TextView>(R.id.txt_skip).setOnClickListener {
            callIntent()
            finish()
        }
    }

    /**
     * An empty stored email sends the user to SignIn; otherwise PinActivity opens in
     * enter-PIN-every-time mode for this app's own package. FLAG_ACTIVITY_CLEAR_TOP removes any
     * activities above an existing instance of the target in the task.
     */
    private fun callIntent() {
        if (App.application.memory.getString(App.USER_EMAIL).isEmpty()) {
            startActivity(
                Intent(this, SignIn::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        else {
            val intent = Intent(this, PinActivity::class.java)
            intent.putExtra(
                PinActivity.PIN_BEHAVOUR,
                PinActivity.PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN
            )
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(AppModel.APP_PACKAGE_NAME, App.application.packageName)
            startActivity(intent)
        }
        finish();
    }

    inner class IntroAdapter : PagerAdapter() {
        /**
         * Each page view serves as its own key, so this compares the view with the object that
         * instantiateItem returned.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }
        override fun getCount() = descriptions.size
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(this@Intro).inflate(R.layout.item_intro, container, false)
            val mDescTxt = view.findViewById<TextView>(R.id.txt_desc_intro)
            val mTitleTxt = view.findViewById<TextView>(R.id.txt_title_intro)
            val mBottomTitleTxt = view.findViewById<TextView>(R.id.txt_bottom_title_intro)
            val headerLayout = view.findViewById<LinearLayout>(R.id.ly_bg)
            val imageviewtwo = view.findViewById<ImageView>(R.id.imageviewtwo)
            val imageview = view.findViewById<ImageView>(R.id.imageview)
            mDescTxt.setText(getString(descriptions[position]))
            // Titles pass through Html.fromHtml, so title strings can carry simple markup;
            // descriptions are shown as plain text.
            mTitleTxt.setText(Html.fromHtml(getString(titles[position])))
            imageview.setImageResource(images[position])
            imageviewtwo.setImageResource(images[position])
            container.addView(view)
            // Pages 0 to 3 show the second image on a transparent header. Pages 4 and 5 show the
            // bottom title, the first image and the rounded background.
            if(position < 4){
                mBottomTitleTxt.visibility = View.GONE
                imageview.visibility = View.GONE
                imageviewtwo.visibility= View.VISIBLE
                headerLayout.setBackgroundColor(Color.TRANSPARENT);
            }else{
                mBottomTitleTxt.visibility = View.VISIBLE
                imageviewtwo.visibility= View.GONE
                imageview.visibility = View.VISIBLE
                headerLayout.setBackgroundResource(R.drawable.bg_bottom_round)
            }
            return view;
        }
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast needs the root of item_intro to be a LinearLayout; any other root type
            // throws ClassCastException here.
            container.removeView(`object` as LinearLayout)
        }
    }
    // Pages 4 and 5 ask for accessibility and usage access; show the button only while access is missing
    private fun callVisibility() {
        // When access is granted, txt_setting takes the place of the button; for example, on page
        // 4 with accessibility on, the button is gone.
        if (findViewById<ViewPager>(R.id.view_pager).currentItem == 4){
            if (isAccessibilitySettingsOn(baseContext)) {
                findViewById<TextView>(R.id.txt_setting).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_setting).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.txt_setting).visibility = View.GONE
                findViewById<Button>(R.id.btn_setting).visibility = View.VISIBLE
            }
        }else if (findViewById<ViewPager>(R.id.view_pager).currentItem == 5){
            if (isUsageAccessEnabled(baseContext)) {
                findViewById<TextView>(R.id.txt_setting).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_setting).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.txt_setting).visibility = View.GONE
                findViewById<Button>(R.id.btn_setting).visibility = View.VISIBLE
            }
        }
        else {
            findViewById<Button>(R.id.btn_setting).visibility = View.GONE
            findViewById<TextView>(R.id.txt_setting).visibility = View.GONE
        }

    }
    private fun performClickBtn() {
        // Only pages 4 and 5 show the button, so any page other than 4 is treated as the usage
        // page.
        if (findViewById<ViewPager>(R.id.view_pager).currentItem == 4) {
            Log.e(">>>>>>","....access");
            startAccessiblitySettingsActivity(this)
        } else {
            Log.e(">>>>>>","....usage");
            openUsageStatisticsSettings(this)

        }
    }
}
