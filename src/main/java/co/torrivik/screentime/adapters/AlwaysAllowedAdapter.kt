/*
 * Shows a list of apps as RecyclerView rows, each with the app name, its icon and a plus or minus
 * marker chosen by allowedState, and lets the user narrow the rows by package name. The
 * constructor stores the full list in allApps and starts shownApps on that same list. The Filter
 * builds a subset, and publishResults swaps it into shownApps and redraws. getItemCount and
 * onBindViewHolder both read shownApps, so positions always refer to the filtered rows. A tap
 * animates the row and hands its model and position to the listener.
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
import co.torrivik.screentime.startAnimation
import co.torrivik.screentime.helpers.loadDrawable
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.Utils

import java.util.Locale

class AlwaysAllowedAdapter() : RecyclerView.Adapter<AlwaysAllowedAdapter.ItemView>(), Filterable {

    private var allApps: ArrayList<AppModel> = ArrayList()
    private var shownApps: List<AppModel>? = null
    private var mContext: Context? = null
    private lateinit var onAppSelectedListener: OnAppSelectedListener

    var itemResource: Int = 0
    var allowedState: Int = 0

    constructor(
        list: List<AppModel>,
        c: Context,
        onAppSelectedListener: OnAppSelectedListener,
        allowedState: Int,
        itemResource: Int = R.layout.item_app
    ) : this() {
        // The caller must pass an ArrayList, because this cast throws ClassCastException
        // otherwise; no copy is made, so allApps and shownApps start as the same object as the
        // caller's list.
        allApps = list as ArrayList<AppModel>
        this.shownApps = list
        this.mContext = c
        this.onAppSelectedListener = onAppSelectedListener
        this.itemResource = itemResource
        this.allowedState = allowedState
    }

    /**
     * allowedState is compared with these values in onBindViewHolder to pick the marker icon.
     */
    companion object {
        val ALLOWED_STATE_ALLOWED = 1
        val ALLOWED_STATE_NOT_ALLOWED = 2
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()

                // Matches the query against the package name, ignoring case. This runs on a
                // worker thread, so the shown list is replaced only in publishResults.
                val result = if (charString.isEmpty()) {
                    // An empty query returns allApps itself, so clearing the search restores every
                    // row.
                    allApps
                } else {
                    val filteredList = ArrayList<AppModel>()
                    for (row in allApps) {
                        // Both sides are lowercased, so a query of "Chrome" matches the package
                        // "com.android.chrome".
                        if (row.packageName.lowercase(Locale.getDefault())
                                .contains(charString.lowercase(Locale.getDefault()))
                        ) {
                            filteredList.add(row)
                        }
                    }

                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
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
        // position indexes shownApps, the current filtered list, not allApps.
        val itemsModel = shownApps!![position]
        val itemView = holder.itemView
        val context = itemView.context

        val packageManager = context.packageManager

        holder.name.text = itemsModel.appName.toString()
        // The icon is looked up only for installed packages, since getApplicationIcon throws
        // NameNotFoundException for a package that is not present.
        if (Utils.isPackageInstalled(itemsModel.packageName, packageManager)) {
            val applicationIcon: Drawable =
                packageManager.getApplicationIcon(itemsModel.packageName)
            loadDrawable(applicationIcon, holder.appIcon, context)
        } else {
            // A recycled row must not keep the previous app's icon.
            Glide.with(context).clear(holder.appIcon)
        }

        // Any allowedState other than these two sets no drawable, so the check view keeps what the
        // layout or a recycled row last showed.
        if (allowedState == ALLOWED_STATE_ALLOWED) {
            holder.checked.setImageDrawable(context.getDrawable(R.drawable.minus))
        } else if (allowedState == ALLOWED_STATE_NOT_ALLOWED) {
            holder.checked.setImageDrawable(context.getDrawable(R.drawable.plus))
        }

        holder.itemView.setOnClickListener { view ->
            view.startAnimation()
            // position is captured at bind time and is the row's index in shownApps, so after
            // filtering it may differ from the app's index in allApps.
            onAppSelectedListener.onAppSelected(itemsModel, position)
        }
    }

    override fun getItemCount(): Int {
        return shownApps!!.size
    }

    /**
     * The layout named by itemResource must contain views with the ids name, image, check and
     * limit; if any is missing, findViewById returns null and assigning it to these non-null
     * properties fails.
     */
    inner class ItemView(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView
        var appIcon: ImageView
        var checked: ImageView
        var limit: TextView

        init {
            name = view.findViewById(R.id.name)
            appIcon = view.findViewById(R.id.image)
            checked = view.findViewById(R.id.check)
            limit = view.findViewById(R.id.limit)
        }
    }

    interface OnAppSelectedListener {
        fun onAppSelected(itemsModel: AppModel, position: Int)
    }

    interface Recyclerable {
        fun getName(): String
    }
}
