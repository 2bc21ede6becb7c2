/*
 * Implements AppsChartAdapter's app-selection callback with an empty body, so a selection does
 * nothing here.
 */
package co.torrivik.screentime

import co.torrivik.screentime.adapters.AppsChartAdapter
import co.torrivik.screentime.models.AppModel

class MainAppSelectedListener:AppsChartAdapter.OnAppSelectedListener {
    override fun onAppSelected(model: AppModel, position: Int) {

    }

}
