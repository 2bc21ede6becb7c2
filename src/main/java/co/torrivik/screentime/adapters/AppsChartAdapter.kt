/*
 * Shows each app's name and formatted usage time in RecyclerView rows and narrows those rows by a
 * search on package name. The secondary constructor stores the full list and also makes it the
 * shown list. The Filter from getFilter computes a subset of allApps, and its publishResults swaps
 * that subset into shownApps and redraws. onCreateViewHolder inflates itemResource, and
 * onBindViewHolder reads shownApps by position, so rows always follow the latest filter result.
 */
package co.torrivik.screentime.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.torrivik.screentime.R
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.setAppropriateTextColor
import co.torrivik.screentime.models.AppModel

class AppsChartAdapter() : RecyclerView.Adapter<AppsChartAdapter.ItemView>(),
    Filterable {
        /**
         * allApps holds every app and is what the filter searches, while shownApps is what rows
         * are bound from and is replaced by each filter result.
         */
        private var allApps: ArrayList<AppModel> = ArrayList()
        private var shownApps: List<AppModel>? = null
        private var mContext: Context? = null
        private var onAppSelectedListener: OnAppSelectedListener? = null
        var itemResource = 0


    constructor(
        list: List<AppModel>,
        c: Context,
        onAppSelectedListener: OnAppSelectedListener,
        itemResource: Int = R.layout.item_app_chart
    ) : this() {
        // The caller's list must be an ArrayList at runtime or this cast throws
        // ClassCastException, and both fields refer to that same list object until a filter runs.
        allApps = list as ArrayList<AppModel>
        shownApps = list
        mContext = c
        this.onAppSelectedListener = onAppSelectedListener
        this.itemResource = itemResource
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            protected override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filterResults = FilterResults()
                // This runs on a worker thread, so the shown list is replaced only in
                // publishResults.
                val result: List<AppModel>
                // An empty query hands back allApps itself, which restores the full list;
                // otherwise, for example, the query "Notes" keeps an app whose package is
                // com.example.notes, because both sides are lowercased first.
                if (charString.length == 0) {
                    result = allApps
                } else {
                    val filteredList = ArrayList<AppModel>()
                    for (appModel in allApps) {
                        // match on the package name, ignoring case
                        if (appModel.packageName.toLowerCase()
                                .contains(charString.toLowerCase())
                        ) {
                            filteredList.add(appModel)
                        }
                    }
                    result = filteredList
                }
                filterResults.values = result
                return filterResults
            }

            protected override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // Both possible results are ArrayLists, so this cast holds, and
                // notifyDataSetChanged redraws every row because no per-item difference is
                // computed.
                shownApps = filterResults.values as ArrayList<AppModel>
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemView {
        val v = LayoutInflater.from(parent.context).inflate(itemResource, parent, false)
        return ItemView(v)
    }

    override fun onBindViewHolder(holder: ItemView, position: Int) {
        // position indexes the filtered shownApps list, not allApps.
        val itemsModel = shownApps!![position]
        Log.d("FLOW_", "AppsAdapter -> onBindViewHolder: $itemsModel")
        holder.name.text = "${itemsModel.appName}"
        holder.usage.text = "${DateHelper.getFormateTimeFromdMillis(itemsModel.millisUsed)}"
        setAppropriateTextColor(holder.name, holder.usage, position)
    }

    override fun getItemCount(): Int {
        // This needs the secondary constructor to have run, because with the no-arg constructor
        // shownApps is still null and the !! throws.
        return shownApps!!.size
    }

    interface OnAppSelectedListener {
        fun onAppSelected(itemsModel: AppModel, position: Int)
    }

    inner class ItemView(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView
        var usage: TextView

        init {
            name = view.findViewById<View>(R.id.name) as TextView;
            usage = view.findViewById(R.id.usage);
        }

    }

    interface Recyclerable {
        fun getName(): String?
    }

    companion object

}
