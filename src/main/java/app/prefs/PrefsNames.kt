package app.prefs

import android.content.Context
import android.content.SharedPreferences

/** The app's default preferences file: the one the preference screens and DeviceHelper use. */
object PrefsNames {

    @JvmStatic
    fun defaultName(context: Context): String = context.packageName + "_preferences"

    @JvmStatic
    fun fileName(context: Context): String = defaultName(context)

    @JvmStatic
    fun prefsNameFor(context: Context): String = defaultName(context)

    @JvmStatic
    fun open(context: Context): SharedPreferences =
        context.getSharedPreferences(defaultName(context), Context.MODE_PRIVATE)
}
