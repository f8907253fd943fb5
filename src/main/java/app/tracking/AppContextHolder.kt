package app.tracking

import android.content.Context

/** The application context, set by MainActivity before anything else runs. */
object AppContextHolder {
    @JvmStatic
    var context: Context? = null
}
