/*
 * Reads and writes int, string and boolean values in the app's default shared preferences,
 * resolved from ApplicationBootstrap.context on every call. Each method reassigns the shared
 * sharedPref and editor fields before using them, so no call depends on an earlier one having run.
 */
package brivefen.com.gallery.utils

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.ixvenix.ApplicationBootstrap

object AppSharedPreference {

    private var sharedPref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    fun fetchIntPreference(key: String, defaultValue: Int): Int {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationBootstrap.context)
        editor = sharedPref!!.edit()
        return sharedPref!!.getInt(key, defaultValue)
    }

    @SuppressLint("NewApi")
    fun saveIntPreference(key: String, value: Int) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationBootstrap.context)
        editor = sharedPref!!.edit()
        editor!!.putInt(key, value)
        editor!!.apply()
    }

    /**
     * Returns defaultValue when the key is missing; the result is nullable because getString is
     * declared to return a nullable String.
     */
    fun fetchStringPreference(key: String, defaultValue: String): String? {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationBootstrap.context)
        editor = sharedPref!!.edit()
        return sharedPref!!.getString(key, defaultValue)
    }

    @SuppressLint("NewApi")
    fun saveStringPreference(key: String, value: String) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationBootstrap.context)
        editor = sharedPref!!.edit()
        editor!!.putString(key, value)
        editor!!.apply()
    }

    @SuppressLint("NewApi")
    fun fetchBooleanPreference(key: String, defaultValue: Boolean): Boolean {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationBootstrap.context)
        editor = sharedPref!!.edit()
        return sharedPref!!.getBoolean(key, defaultValue)
    }

    @SuppressLint("NewApi")
    fun saveBooleanPreference(key: String, value: Boolean) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationBootstrap.context)
        editor = sharedPref!!.edit()
        editor!!.putBoolean(key, value)
        editor!!.apply()
    }

}
