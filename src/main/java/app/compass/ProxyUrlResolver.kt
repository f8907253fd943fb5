package app.compass

import android.content.Context
import app.buffer.CarFunctionReference

/**
 * The phone-evidence URL of the paired phone, or null outside local mode. The body is
 * CarFunctionReference kind 2, the function reference that stands for this function.
 */
object ProxyUrlResolver {
    fun resolveUrl(context: Context): String? = CarFunctionReference(2).invoke(context) as String?
}
