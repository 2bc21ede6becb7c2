/*
 * Tests the limit screens: per-app time limits that are totalled and saved, the two always-allowed
 * lists, the adapters' search filter, and the downtime schedule with its permission prompts. Apps
 * are faked as installed launcher apps through the package-manager shadow. Settings pass through
 * App.application.memory and the auto-check store, so each test seeds those before building an
 * activity and reads them back after clicks or a pause. ShadowDialog.getLatestDialog returns only
 * the most recent dialog, so each dialog is handled before the next click opens another.
 */
package co.torrivik.screentime

import android.app.AppOpsManager
import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import co.torrivik.screentime.adapters.AlwaysAllowedAdapter
import co.torrivik.screentime.adapters.AppsAdapter
import co.torrivik.screentime.adapters.AppsChartAdapter
import co.torrivik.screentime.adapters.AppsLimitAdapter
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.alertDialog
import co.torrivik.screentime.helpers.retrieveAutoCheckAppsState
import co.torrivik.screentime.helpers.saveAutoCheckAppsStateLocally
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.AutoCheckApp
import co.torrivik.screentime.services.MyAccessibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** App limits, always-allowed apps and downtime. */
@RunWith(RobolectricTestRunner::class)
class LimitsTest {

    /**
     * Fetched once per instance; JUnit creates a new instance for each test, so it is still the
     * current test's application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val memory get() = App.application.memory

    @Before
    fun setUp() {
        // The app's one shared alert-dialog slot is static and outlives a test's activities.
        alertDialog = null
        // This app is itself a launcher app in the lists; the phone has an icon for it.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.GRAY))
    }

    @Test
    fun appLimitsAreEnteredInThePickerTotalledAndSavedOnPause() {
        // Alpha already has a saved limit whose third and fourth arguments are hours and minutes,
        // 1 and 40, as the starting total shows. Bravo starts in the auto-check store with 60000.
        installLauncherApp("com.example.alpha", "Alpha")
        installLauncherApp("com.example.bravo", "Bravo")
        memory.saveListToMemory(listOf(AppModel("Alpha", "com.example.alpha", 1, 40)), AppModel.APPS_LIMITS_LIST_MEMORY_KEY)
        saveAutoCheckAppsStateLocally(app, arrayListOf(AutoCheckApp("com.example.bravo", 60000)))
        val controller = Robolectric.buildActivity(AppLimitsActivity::class.java).setup()
        val activity = controller.get()
        val total = activity.findViewById<TextView>(R.id.tvTotalTime)
        assertEquals("1 h 40 m", total.text.toString())
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)

        // Tapping Bravo opens the hours and minutes picker; each field is typed and confirmed
        // before Continue so the picker holds the new values.
        row(recycler, "Bravo").performClick()
        val picker = ShadowDialog.getLatestDialog()
        type(picker.findViewById(R.id.numberPicker), "0")
        type(picker.findViewById(R.id.numberPickerMin), "35")
        picker.findViewById<View>(R.id.btn_continue).performClick()

        // Minutes past an hour carry: 1 h 40 m + 0 h 35 m.
        assertEquals("2 h 15 m", total.text.toString())
        // Bravo's row shows its new limit, and setting a limit removes Bravo from the auto-check
        // store.
        assertEquals("0h 35m", row(recycler, "Bravo").findViewById<TextView>(R.id.limit).text.toString())
        assertTrue(retrieveAutoCheckAppsState(app).none { it.pckName == "com.example.bravo" })
        // The limit list is written to memory on pause, so it is read back only after pausing;
        // millisUsed holds the hours and millisminiteUsed the minutes, 0 and 35 for Bravo.
        controller.pause()
        @Suppress("UNCHECKED_CAST")
        val saved = memory.getListFromMemory(AppModel.APPS_LIMITS_LIST_MEMORY_KEY) as List<AppModel>
        val bravo = saved.first { it.packageName == "com.example.bravo" }
        assertEquals(0L to 35L, bravo.millisUsed to bravo.millisminiteUsed)
        assertEquals(1L, saved.first { it.packageName == "com.example.alpha" }.millisUsed)
    }

    @Test
    fun tappingMovesAppsBetweenAllowedAndNotAllowedAndSaves() {
        // Alpha is seeded as allowed together with a package that is not installed, which the
        // screen leaves out, so the allowed list shows only Alpha.
        installLauncherApp("com.example.alpha", "Alpha")
        installLauncherApp("com.example.bravo", "Bravo")
        // An allowed app that was uninstalled since is dropped.
        memory.saveListToMemory(listOf(AppModel("Alpha", "com.example.alpha"), AppModel("Gone", "com.example.gone")),
            AppModel.ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY)
        val activity = Robolectric.buildActivity(AlwaysAllowedActivity::class.java).setup().get()
        val allowed = activity.findViewById<RecyclerView>(R.id.recyclerAllowed)
        val notAllowed = activity.findViewById<RecyclerView>(R.id.recyclerNotAllowed)
        assertEquals(listOf("Alpha"), names(allowed))
        assertTrue(names(notAllowed).contains("Bravo"))

        // Tapping a not-allowed row appends it to the allowed list and saves the package list at
        // once, with no pause needed.
        row(notAllowed, "Bravo").performClick()
        assertEquals(listOf("Alpha", "Bravo"), names(allowed))
        assertEquals(listOf("com.example.alpha", "com.example.bravo"), savedAllowed())

        // Tapping an allowed row moves it back to the top of the not-allowed list and saves again.
        row(allowed, "Alpha").performClick()
        assertEquals(listOf("Bravo"), names(allowed))
        assertEquals("Alpha", names(notAllowed).first())
        assertEquals(listOf("com.example.bravo"), savedAllowed())
    }

    // The lists' search filter: Android runs performFiltering on a worker thread and
    // publishResults on the main one, so the rows change only when the result is published.
    @Test
    fun filteredRowsChangeOnlyWhenTheFilterPublishes() {
        // Each call builds a new list, so no two adapters are handed the same list instance.
        fun apps() = arrayListOf(AppModel("Alpha", "com.example.alpha"), AppModel("Bravo", "com.example.bravo"))
        val adapters = listOf(
            AppsAdapter(apps(), app, object : AppsAdapter.OnAppSelectedListener { override fun onAppSelected(itemsModel: AppModel, position: Int) {} }),
            AppsChartAdapter(apps(), app, object : AppsChartAdapter.OnAppSelectedListener { override fun onAppSelected(itemsModel: AppModel, position: Int) {} }),
            AppsLimitAdapter(apps(), app, object : AppsLimitAdapter.OnAppSelectedListener { override fun onAppSelected(itemsModel: AppModel, position: Int) {} }),
            AlwaysAllowedAdapter(apps(), app, object : AlwaysAllowedAdapter.OnAppSelectedListener { override fun onAppSelected(itemsModel: AppModel, position: Int) {} },
                AlwaysAllowedAdapter.ALLOWED_STATE_NOT_ALLOWED))
        // Robolectric's Filter runs both steps at once; they are called one by one here.
        val perform = Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }
        // Looked up by name, and single throws unless exactly one declared method has that name.
        // Invoking the base Filter method by reflection dispatches to each adapter's own override.
        val publish = Filter::class.java.declaredMethods.single { it.name == "publishResults" }.apply { isAccessible = true }
        for (adapter in adapters) {
            val filter = (adapter as Filterable).filter
            // After performFiltering with alpha the count is still 2: the results exist but have
            // not been applied.
            val results = perform.invoke(filter, "alpha")
            assertEquals(2, adapter.itemCount)
            // Publishing applies the results, leaving only Alpha.
            publish.invoke(filter, "alpha", results)
            assertEquals(1, adapter.itemCount)
        }
    }

    @Test
    fun downtimeIsSetWithPickersOnceAPinExists() {
        // With both permissions granted, the switch starts checked.
        grantUsageAccess()
        grantAccessibility()
        val activity = Robolectric.buildActivity(DowntimeActivity::class.java).setup().get()
        assertTrue(activity.findViewById<Switch>(R.id.switch_btn).isChecked)

        // Without a PIN, Set asks for one first and leads to the PIN screen in set mode.
        activity.findViewById<View>(R.id.btnSetDowntime).performClick()
        // The latest dialog asks for a PIN first; its btn_Cancel leads on to the PIN screen, and
        // no start hour is saved, so the -1 default comes back.
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.act_downtime_please_set_pin_first), ask.findViewById<TextView>(R.id.message).text.toString())
        ask.findViewById<View>(R.id.btn_Cancel).performClick()
        val pin = shadowOf(activity).nextStartedActivity
        assertEquals(PinActivity::class.java.name, pin.component!!.className)
        assertEquals(PinActivity.PIN_BEHAVIOUR_SET_PIN, pin.getIntExtra(PinActivity.PIN_BEHAVOUR, -1))
        assertEquals(-1, memory.getInt(App.DOWNTIME_START_MEMORY_KEY, -1))

        // With a PIN stored, Set now saves. The pickers choose 22:00 and 07:15; the start field
        // shows 10 :00 on a 12-hour clock and the end field shows 07 :15.
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        pickTime(activity, R.id.tvStart, 22, 0)
        pickTime(activity, R.id.tvEnd, 7, 15)
        assertTrue(activity.findViewById<TextView>(R.id.tvStart).text.contains("10 :00"))
        assertTrue(activity.findViewById<TextView>(R.id.tvEnd).text.contains("07 :15"))
        activity.findViewById<View>(R.id.btnSetDowntime).performClick()

        // Memory keeps the 24-hour values: start hour 22 and minute 0, end hour 7 and minute 15.
        assertEquals(listOf(22, 0, 7, 15), listOf(App.DOWNTIME_START_MEMORY_KEY, App.DOWNTIME_MM_START_MEMORY_KEY,
            App.DOWNTIME_END_MEMORY_KEY, App.DOWNTIME_MM_END_MEMORY_KEY).map { memory.getInt(it, -1) })
        // A success dialog follows, and closing it finishes the activity.
        val done = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.act_downtime_downtime_setuped_successfully), done.findViewById<TextView>(R.id.message).text.toString())
        done.findViewById<View>(R.id.btn_Cancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downtimeSwitchPromptsForUsageAccessThenAccessibility() {
        // Usage access is MODE_DEFAULT and accessibility is not set, so the switch starts
        // unchecked.
        grantUsageAccess(AppOpsManager.MODE_DEFAULT) // the phone's state before the user grants it
        val controller = Robolectric.buildActivity(DowntimeActivity::class.java).setup()
        val activity = controller.get()
        val switch = activity.findViewById<Switch>(R.id.switch_btn)
        assertTrue(!switch.isChecked)

        // Usage access is asked for first: the prompt's title is checked, and Continue opens the
        // usage-access settings.
        switch.performClick()
        confirmPrompt(activity, R.string.act_main_popup_usage_access_popup_title)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // With usage access granted and the activity resumed, the switch is still unchecked
        // because accessibility is off, so the next tap prompts for accessibility instead.
        grantUsageAccess()
        controller.pause().resume()
        assertTrue(!switch.isChecked)
        switch.performClick()
        confirmPrompt(activity, R.string.act_main_popup_accessiblity_popup_title)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Only once both permissions are granted does resuming check the switch.
        grantAccessibility()
        controller.pause().resume()
        assertTrue(switch.isChecked)
    }

    /**
     * Fails unless the latest dialog carries the given title, then presses its Continue button.
     */
    private fun confirmPrompt(activity: DowntimeActivity, title: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(title), dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        dialog.findViewById<View>(R.id.btn_continue).performClick()
    }

    /**
     * Opens the time dialog for the given field, sets the TimePicker, whose id in this layout is
     * numberPicker, to a 24-hour hour and a minute, and confirms.
     */
    private fun pickTime(activity: DowntimeActivity, field: Int, hour: Int, minute: Int) {
        activity.findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val time = dialog.findViewById<TimePicker>(R.id.numberPicker)
        time.hour = hour
        time.minute = minute
        dialog.findViewById<View>(R.id.btn_continue).performClick()
    }

    /** Types a number into the picker's text field and confirms it, as the keyboard's Done does. */
    private fun type(picker: NumberPicker, value: String) {
        // The NumberPicker holds its text field as a child view; the first EditText among its
        // children is the one edited.
        val input = (0 until picker.childCount).map { picker.getChildAt(it) }.filterIsInstance<EditText>().first()
        // requestFocus must return true for the test to go on; the field has to hold focus for the
        // typed text and the Done action to reach the picker.
        assertTrue(input.requestFocus())
        input.setText(value)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * The always-allowed list read back from memory as package names, in stored order.
     */
    private fun savedAllowed(): List<String> =
        memory.getListFromMemory(AppModel.ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY).map { (it as AppModel).packageName }

    /**
     * Idles the main looper first so queued adapter updates and layout have run, then reads the
     * name of each attached row in order; only rows the RecyclerView has laid out are counted.
     */
    private fun names(recycler: RecyclerView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /**
     * Idles the same way, then returns the first attached row whose name matches; throws
     * NoSuchElementException if none matches.
     */
    private fun row(recycler: RecyclerView, label: String): View {
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name).text.toString() == label }
    }

    /**
     * Sets the usage-stats app op for this app's uid; MODE_ALLOWED by default, or another mode to
     * model a phone that has not granted access.
     */
    private fun grantUsageAccess(mode: Int = AppOpsManager.MODE_ALLOWED) {
        val info = app.packageManager.getApplicationInfo(app.packageName, 0)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, app.packageName, mode)
    }

    /**
     * Turns accessibility on and lists this app's MyAccessibility as the only enabled service, in
     * flattened package/class form.
     */
    private fun grantAccessibility() {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, MyAccessibility::class.java).flattenToString())
    }
}
