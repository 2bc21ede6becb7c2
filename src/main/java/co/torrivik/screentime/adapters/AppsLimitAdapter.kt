/*
 * Lists apps with their icon, name and any usage limit set on them, lets the user search by
 * package name and passes a tapped row to a listener. Construction stores the full list as both
 * the searchable list and the shown list. The Filter from getFilter computes a subset on a worker
 * thread, and publishResults swaps it into shownApps. onBindViewHolder then reads shownApps by
 * position, loads the icon through PackageManager, picks a check or uncheck mark from the two
 * stored limit values, and wires a click that animates the row before calling onAppSelected.
 */
package co.torrivik.screentime.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

import co.torrivik.screentime.R
import co.torrivik.screentime.startAnimation
import co.torrivik.screentime.helpers.loadDrawable
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.Utils

class AppsLimitAdapter() : RecyclerView.Adapter<AppsLimitAdapter.ItemView>(),
    Filterable {
        private var allApps: ArrayList<AppModel> = ArrayList()
        private var shownApps: List<AppModel>? = null
        private var mContext: Context? = null
        /**
         * This is set only by the secondary constructor, so a row click handled before that
         * constructor runs would throw UninitializedPropertyAccessException.
         */
        private lateinit var onAppSelectedListener: OnAppSelectedListener
        var itemResource = 0

    constructor(
        list: List<AppModel>,
        c: Context,
        onAppSelectedListener: OnAppSelectedListener,
        itemResource: Int = R.layout.item_app
    ) : this() {
        // The caller's list must be an ArrayList at runtime or this cast throws
        // ClassCastException, and both fields share that list object until a filter runs.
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
                // An empty query returns allApps itself, which restores the full list; otherwise
                // the query "Notes" keeps com.example.notes, because both strings are lowercased
                // before contains is checked.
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
                // Both possible results are ArrayLists, so this cast holds, and the whole list is
                // redrawn because no per-item difference is computed.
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
        val context = holder.itemView.context
        val pm = context.packageManager
        holder.name.text = "${itemsModel.appName}"
        val isInstalled = Utils.isPackageInstalled(itemsModel.packageName, pm)
        // getApplicationIcon throws NameNotFoundException for a package it cannot find, so it is
        // called only when the package is reported installed.
        if (isInstalled) {
            val image = pm.getApplicationIcon(itemsModel.packageName)
            loadDrawable(image, holder.appIcon, context)
        } else {
            // A recycled row must not keep the previous app's icon.
            Glide.with(context).clear(holder.appIcon)
        }
        // The two fields are shown as hours and minutes: 1 and 30 give the check mark and "1h
        // 30m", while 0 and 0 (or negatives) give the uncheck mark and a blank label, which also
        // clears text left over from a recycled row.
        if (itemsModel.millisUsed <= 0 && itemsModel.millisminiteUsed <= 0) {
            holder.checked.setImageDrawable(context.getDrawable(R.drawable.uncheck))
            holder.limit.text = ""
        } else {
            holder.checked.setImageDrawable(context.getDrawable(R.drawable.check))
            holder.limit.text = "${itemsModel.millisUsed}h ${itemsModel.millisminiteUsed}m"
        }
        // The listener is attached again on every bind and captures this item and its position in
        // the shown list, so after filtering the reported position follows the filtered order.
        holder.itemView.setOnClickListener {
            startAnimation(it)
            onAppSelectedListener.onAppSelected(itemsModel,position)
        }

    }

    override fun getItemCount(): Int {
        // This needs the secondary constructor to have run, because with the no-arg constructor
        // shownApps is still null and the !! throws.
        return shownApps!!.size
    }


    interface OnAppSelectedListener {
        fun onAppSelected(itemsModel: AppModel, position: Int)
    }


    /**
     * The four child views are looked up once when a row is inflated, so binding a recycled row
     * does not repeat findViewById.
     */
    inner class ItemView(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView
        var appIcon: ImageView
        var checked: ImageView
        var limit: TextView

        init {
            name = view.findViewById<View>(R.id.name) as TextView;
            appIcon = view.findViewById(R.id.image)
            checked = view.findViewById(R.id.check)
            limit = view.findViewById(R.id.limit)
        }

    }

    interface Recyclerable {
        fun getName(): String?
    }

    companion object

}
