package app.log

import android.content.Context

/**
 * The app's Timber-style log facade. Each call goes to [ForestLogger], which hands it to every
 * planted tree in [trees]; with no tree planted a call logs nothing. The letter names are the
 * forest's own (e = info, h = warn, i = warn with a cause); the named ones map onto the same levels.
 */
class Logger {
    companion object {
        @JvmField
        val trees = ArrayList<Tree>()

        @JvmField
        @Volatile
        var treeArray: Array<Tree> = emptyArray()

        @JvmField
        val instance: Companion = this

        /** Name of the app's default SharedPreferences file, the one PreferenceManager opens. */
        @JvmStatic
        fun prefsName(context: Context): String = context.packageName + "_preferences"

        @JvmStatic fun debug(message: String?, vararg args: Any?) = ForestLogger.a(message, *args)
        @JvmStatic fun d(message: String?, vararg args: Any?) = ForestLogger.a(message, *args)
        @JvmStatic fun log(message: String?, vararg args: Any?) = ForestLogger.a(message, *args)
        @JvmStatic fun deprecated(message: String?, vararg args: Any?) = ForestLogger.a(message, *args)

        @JvmStatic fun info(message: String?, vararg args: Any?) = ForestLogger.e(message, *args)
        @JvmStatic fun info(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.i(t, message, *args)
        @JvmStatic fun e(message: String?, vararg args: Any?) = ForestLogger.e(message, *args)
        @JvmStatic fun infoValues(message: String?, vararg args: Any?) = ForestLogger.e(message, *args)
        @JvmStatic fun logEvent(message: String?, vararg args: Any?) = ForestLogger.e(message, *args)

        @JvmStatic fun warn(message: String?, vararg args: Any?) = ForestLogger.h(message, *args)
        @JvmStatic fun warn(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.i(t, message, *args)
        @JvmStatic fun h(message: String?, vararg args: Any?) = ForestLogger.h(message, *args)
        @JvmStatic fun i(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.i(t, message, *args)
        @JvmStatic fun w(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.i(t, message, *args)
        @JvmStatic fun warnWithCause(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.i(t, message, *args)

        @JvmStatic fun error(message: String?, vararg args: Any?) = ForestLogger.b(message, *args)
        @JvmStatic fun error(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.c(t, message, *args)
        @JvmStatic fun c(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.c(t, message, *args)
        @JvmStatic fun logError(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.c(t, message, *args)
        @JvmStatic fun exception(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.c(t, message, *args)
        @JvmStatic fun throwable(t: Throwable?, message: String?, vararg args: Any?) = ForestLogger.c(t, message, *args)
    }
}
