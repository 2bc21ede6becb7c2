/*
 * Builds lists of launcher apps for display, either merged with usage figures held in memory or
 * filtered against an allowed list, and holds small UI helpers for the keyboard, progress bars and
 * chart text colors. Both app-list functions query activities matching ACTION_MAIN with
 * CATEGORY_LAUNCHER, resolve each package's label through the PackageManager, leave out packages
 * whose lookup throws, and sort the result with sortByNumeric. getChartItemColorByPosition feeds
 * setAppropriateTextColor so list text can match the first three chart colors.
 */
package co.torrivik.screentime.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.models.AppModel

import java.util.ArrayList
import java.util.HashSet

/**
 * Each launcher activity yields one AppModel starting at zero usage, so a package with several
 * launcher activities appears once per activity in the returned list.
 */
public fun getAllInstalledAPps(context: Context, listFromMemory: ArrayList<AppModel>): ArrayList<AppModel> {
    val listToShow: ArrayList<AppModel> = ArrayList()
    var filteredAppModels: ArrayList<AppModel> = ArrayList()
    val pm = context.packageManager

    //get a list of launcher apps.
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_LAUNCHER)

    val allApps = pm.queryIntentActivities(intent, 0)

    for (appInfo in allApps) {
        val packageName = appInfo.activityInfo.packageName
        try{
            val ai = pm.getApplicationInfo(packageName, 0)
            val installedApp = AppModel(pm.getApplicationLabel(ai).toString(),
                packageName, 0, 0)

            // The first entry in listFromMemory with the same package supplies both usage fields;
            // the break means later entries for that package are ignored.
            for (appModel:AppModel in listFromMemory){
                if (installedApp.packageName == appModel.packageName){
                    installedApp.millisUsed = appModel.millisUsed
                    installedApp.millisminiteUsed = appModel.millisminiteUsed
                    break
                }
            }


            listToShow.add(installedApp)
            Log.e("FLOW_APP", "StayAwayHelper -> getAllInstalledApps: add " + pm.getApplicationLabel(ai).toString())
        }catch (e: Exception){
            Log.e("FLOW_APP", "StayAwayHelper -> getAllInstalledApps: CATCH: " + packageName)
        }

    }

    filteredAppModels = ArrayList(HashSet(listToShow))

    sortByNumeric(listToShow)
    return listToShow
}

/**
 * Keeps launcher apps whose package name is absent from allowedAppsList; only package names are
 * compared, labels come fresh from the PackageManager and usage fields stay at zero.
 */
public fun getNotAllowedApps(context: Context, allowedAppsList: ArrayList<AppModel>): ArrayList<AppModel> {
    val listToShow: ArrayList<AppModel> = ArrayList()
    val pm = context.packageManager

    //get a list of launcher apps.
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_LAUNCHER)



    val allApps = pm.queryIntentActivities(intent, 0)

    for (appInfo in allApps) {
        val packageName = appInfo.activityInfo.packageName

        // This package is left out whether or not it appears in the allowed list.
        if (packageName == App.PACKAGE_NAME_GOOGLE_QUICK_SEARCHBOX) continue

        try{


            val ai = pm.getApplicationInfo(packageName, 0)
            val installedApp = AppModel(pm.getApplicationLabel(ai).toString(),
                packageName, 0, 0)



            var allowThisApp = false
            for (appModel:AppModel in allowedAppsList){
                if (installedApp.packageName == appModel.packageName){
                    allowThisApp = true
                    break
                }
            }

            if (!allowThisApp){
                listToShow.add(installedApp)
            }

        }catch (e: Exception){
            Log.e("FLOW_APP", "StayAwayHelper -> getNotAllowedApps: CATCH: " + packageName)
        }

    }

    sortByNumeric(listToShow)
    return listToShow
}

// hides the soft keyboard from the activity's focused view
public fun hideKeyboard(context: Context) {
    // When the context is not an Activity or no view has focus, the call chain stops and nothing
    // is hidden.
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    (context as? Activity)?.currentFocus?.let { inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0) }
}

// get application label, given app package name and app context
public fun getAppName(appPackageName:String, context: Context):String{
    val pm = context.packageManager
    // Falls back to the package name itself when the package cannot be found.
    var name = appPackageName
    try {
        val ai = pm.getApplicationInfo(appPackageName, 0)
        name = pm.getApplicationLabel(ai).toString()
    }catch (e : Exception){
    }
    return  name
}

// sets progress bar color
fun ProgressBar.setProgressBarColor(color: Int){
    progressTintList = ColorStateList.valueOf(color)
}


/**
 * Copies items in order until number of them have been taken. Example: 5 apps with number 3 gives
 * the first 3. With number 0 or negative the pre-incremented counter never equals it, so the whole
 * list is copied.
 */
fun getFirst(list: List<AppModel>, number: Int): ArrayList<AppModel>{
    val finalList:ArrayList<AppModel> = ArrayList()
    var i = 0
    Log.d("FLOW_F3", "MainActivity -> getFirst $number: initialList ${list.size}")
    for(app in list){
        Log.d("FLOW_F3", "MainActivity -> getFirst $number: add ${app.toString()}")
        finalList.add(app)

        if (++i == number) break
    }

    Log.d("FLOW_F3", "MainActivity -> getFirs $number: finalList ${finalList.size}")
    return finalList
}

fun setAppropriateTextColor(name: TextView, usage: TextView, position:Int){
    // Both views get the same color for the position.
    name.setTextColor(Color.parseColor(getChartItemColorByPosition(position)))
    usage.setTextColor(Color.parseColor(getChartItemColorByPosition(position)))
}

fun getChartItemColorByPosition(position:Int) : String{

    var returnValue = "#ffffff"

    // Positions 0, 1 and 2 map to the three chart colors; any other position, negative ones
    // included, keeps white.
    when(position){
        0 -> { returnValue = ChartHelper.CHART_COLOR_1 }
        1 -> { returnValue = ChartHelper.CHART_COLOR_2}
        2 -> { returnValue = ChartHelper.CHART_COLOR_3 }
    }

    return returnValue
}
