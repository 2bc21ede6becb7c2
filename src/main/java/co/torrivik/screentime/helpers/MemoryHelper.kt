package co.torrivik.screentime.helpers

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * The app's key-value store, one SharedPreferences file. Lists and objects are kept as JSON,
 * written and read by Gson with the type of their MemoryKey.
 */
class MemoryHelper(context: Context, prefsName: String) {

    // name is the preferences key, type the Gson type of the value stored under it
    class MemoryKey(val name: String, val type: Type)

    private val preferences: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * An absent key gives "".
     */
    fun getString(key: String): String {
        return preferences.getString(key, null) ?: ""
    }

    fun saveString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * An absent key gives false.
     */
    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun saveBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun saveInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    /**
     * An absent key gives an empty list. The items have the element type of the key's type
     * (callers cast, e.g. `as ArrayList<AppModel>`).
     */
    fun getListFromMemory(key: MemoryKey): ArrayList<*> {
        val json = preferences.getString(key.name, null) ?: return ArrayList<Any>()
        val list: List<*>? = gson.fromJson(json, key.type)
        return if (list == null) ArrayList<Any>() else ArrayList(list)
    }

    fun saveListToMemory(list: List<*>, key: MemoryKey) {
        preferences.edit().putString(key.name, gson.toJson(list, key.type)).apply()
    }

    /**
     * An absent key gives null.
     */
    fun getObjectFromMemory(key: MemoryKey): Any? {
        val json = preferences.getString(key.name, null) ?: return null
        return gson.fromJson(json, key.type)
    }

    fun saveObjectToMemory(obj: Any, key: MemoryKey) {
        preferences.edit().putString(key.name, gson.toJson(obj, key.type)).apply()
    }

    /**
     * Removes every key of this store.
     */
    fun clearMemory() {
        preferences.edit().clear().apply()
    }
}
