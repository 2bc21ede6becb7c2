/*
 * Builds the always-allowed screen from the stored allowed list, minus the packages no longer
 * installed, and from the other launcher apps that getNotAllowedApps returns for that list. Both
 * lists belong to this activity and are handed to the adapters as they are, so each tap listener
 * changes them in place and then calls saveAllowedList to redraw both lists and store the allowed
 * one. Order matters in onCreate: the allowed list is pruned before getNotAllowedApps sees it, and
 * both lists are filled before the adapters and recyclers get them.
 */
package co.torrivik.screentime

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.torrivik.screentime.adapters.AlwaysAllowedAdapter
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.getNotAllowedApps
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.MyAccessibility
import co.torrivik.screentime.services.Utils

/**
 * Two lists of launcher apps: the always allowed ones (minus) and the rest (plus). A tap moves an
 * app to the other list and saves the allowed list at once.
 */
class AlwaysAllowedActivity : MyBaseActivity() {

    /**
     * Assigned in onCreate; saveAllowedList reads both adapters, so it must not run before
     * onCreate has built them.
     */
    lateinit var allowedAdapter: AlwaysAllowedAdapter
    lateinit var notAllowedAdapter: AlwaysAllowedAdapter
    /**
     * The adapters draw these same list objects, so a change here shows only after
     * notifyDataSetChanged.
     */
    var allowedList: ArrayList<AppModel> = ArrayList<AppModel>()
    var notAllowedList: ArrayList<AppModel> = ArrayList<AppModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_always_allowed)

        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.sec_nav_always_allowed)

        // The unchecked cast relies on the key's Gson type being a list of AppModel; an absent key
        // gives an empty list and both screens start from it.
        allowedList.addAll(App.application.memory.getListFromMemory(AppModel.ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY) as List<AppModel>)
        // Drop apps that are no longer installed
        val iterator = allowedList.iterator()
        // The iterator's remove is used because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            if (!Utils.isPackageInstalled(iterator.next().packageName, packageManager))
                iterator.remove()
        }
        notAllowedList.addAll(getNotAllowedApps(baseContext, allowedList))

        allowedAdapter = AlwaysAllowedAdapter(allowedList, this, object : AlwaysAllowedAdapter.OnAppSelectedListener {
            override fun onAppSelected(itemsModel: AppModel, position: Int) {
                allowedList.remove(itemsModel)
                // Index 0 puts the app just taken off the allowed list at the top of the other
                // list. An app moving the other way is appended at the end.
                notAllowedList.add(0, itemsModel)
                saveAllowedList()
            }
        }, AlwaysAllowedAdapter.ALLOWED_STATE_ALLOWED)

        notAllowedAdapter = AlwaysAllowedAdapter(notAllowedList, this, object : AlwaysAllowedAdapter.OnAppSelectedListener {
            override fun onAppSelected(itemsModel: AppModel, position: Int) {
                notAllowedList.remove(itemsModel)
                allowedList.add(itemsModel)
                saveAllowedList()
            }
        }, AlwaysAllowedAdapter.ALLOWED_STATE_NOT_ALLOWED)

        val allowedRecycler = findViewById<RecyclerView>(R.id.recyclerAllowed)
        allowedRecycler.layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
        allowedRecycler.adapter = allowedAdapter

        val notAllowedRecycler = findViewById<RecyclerView>(R.id.recyclerNotAllowed)
        notAllowedRecycler.layoutManager = LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
        notAllowedRecycler.adapter = notAllowedAdapter

        // Provide the onClick event for the back button
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener { v ->
            startAnimation(v)
            onBackPressed()
        }
    }

    /**
     * Shows both lists again, stores the allowed apps and tells the accessibility service to
     * reload them.
     */
    fun saveAllowedList() {
        // One tap changes both lists, so both adapters are told to redraw.
        allowedAdapter.notifyDataSetChanged()
        notAllowedAdapter.notifyDataSetChanged()
        App.application.memory.saveListToMemory(allowedList, AppModel.ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY)
        MyAccessibility.markFlagSoDataGetsRefreshedNow()
    }
}
