/*
 * Hands the home-screen widget's list view a WidgetDataProvider, built fresh for each factory
 * request along with the requesting intent.
 */
package co.torrivik.screentime.widget

import android.content.Intent
import android.util.Log
import android.widget.RemoteViewsService

class ListViewWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        Log.d("FLOW_WIDGET_", "ListViewWidgetService -> onGetViewFactory ..")

        return WidgetDataProvider(this, intent)
    }
}
