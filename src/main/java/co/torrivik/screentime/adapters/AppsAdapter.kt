/*
 * Shows a list of apps as RecyclerView rows, each with the app name followed by its formatted
 * usage time and its icon, and lets the user narrow the rows by package name. The constructor
 * stores the full list in allApps and starts shownApps on that same list. The Filter computes a
 * matching subset, and publishResults replaces shownApps and redraws. Both getItemCount and
 * onBindViewHolder read shownApps, so the visible rows and their positions always follow the last
 * published filter.
 */
package co.torrivik.screentime.adapters

import android.content.Context
import android.graphics.drawable.Drawable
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
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.loadDrawable
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.Utils

import java.util.Locale

class AppsAdapter() : RecyclerView.Adapter<AppsAdapter.ItemView>(), Filterable {

    private var allApps: ArrayList<AppModel> = ArrayList()
    private var shownApps: List<AppModel>? = null
    private var mContext: Context? = null
    private var onAppSelectedListener: OnAppSelectedListener? = null

    var itemResource: Int = 0

    constructor(
        list: List<AppModel>,
        c: Context,
        onAppSelectedListener: AppsAdapter.OnAppSelectedListener,
        itemResource: Int = R.layout.item_app
    ) : this() {
        // The argument must really be an ArrayList, or this cast throws ClassCastException; no
        // copy is made, so allApps and shownApps start as the caller's own list object.
        allApps = list as ArrayList<AppModel>
        this.shownApps = list
        this.mContext = c
        this.onAppSelectedListener = onAppSelectedListener
        this.itemResource = itemResource
    }

    override fun getFilter(): Filter {

        return object : Filter() {

            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()

                // Matches the query against the package name, ignoring case. This runs on a
                // worker thread, so the shown list is replaced only in publishResults.
                val result: List<AppModel>
                if (charString.isEmpty()) {
                    // An empty query hands back allApps itself, so clearing the search shows every
                    // app again.
                    result = allApps

                } else {

                    val filteredList = ArrayList<AppModel>()

                    for (row in allApps) {
                        // Both strings are lowercased with the default locale, so "Chrome" matches
                        // "com.android.chrome".
                        if (row.packageName.lowercase(Locale.getDefault())
                                .contains(charString.lowercase(Locale.getDefault()))
                        ) {
                            filteredList.add(row)
                        }
                    }

                    result = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = result

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {

                // No diff is computed, so notifyDataSetChanged redraws every visible row.
                shownApps = filterResults.values as ArrayList<AppModel>

                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemView {
        val v = LayoutInflater.from(parent.context)
            .inflate(this.itemResource, parent, false)
        return ItemView(v)
    }

    override fun onBindViewHolder(holder: ItemView, position: Int) {
        // position is an index into the filtered shownApps list.
        val itemsModel = shownApps!![position]
        val itemView = holder.itemView
        val context = itemView.context

        val packageManager = context.packageManager


        // The row text is appName, one space, then millisUsed as formatted by DateHelper.
        holder.name.text =
            itemsModel.appName + " " + DateHelper.getFormateTimeFromdMillis(itemsModel.millisUsed)
        // getApplicationIcon throws NameNotFoundException for a package that is not installed, so
        // it is called only after this check.
        if (Utils.isPackageInstalled(itemsModel.packageName, packageManager)) {
            val applicationIcon: Drawable =
                packageManager.getApplicationIcon(itemsModel.packageName)
            loadDrawable(applicationIcon, holder.appIcon, context)
        } else {
            // A recycled row must not keep the previous app's icon.
            Glide.with(context).clear(holder.appIcon)
        }
    }

    override fun getItemCount(): Int {
        return shownApps!!.size
    }

    /**
     * The inflated layout must contain views with the ids name and image, or findViewById returns
     * null and these non-null properties fail on assignment.
     */
    inner class ItemView(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView
        var appIcon: ImageView

        init {
            name = view.findViewById(R.id.name)
            appIcon = view.findViewById(R.id.image)
        }
    }

    interface OnAppSelectedListener {
        fun onAppSelected(itemsModel: AppModel, position: Int)
    }

    interface Recyclerable {
        fun getName(): String
    }

    companion object {
    }
}
