package app.tracking

import android.content.Context
import app.setup.DeviceHelper

/**
 * The key shared with the paired HW Fusion phone. It signs the discovery beacons (HMAC-SHA256) and
 * is kept in the preferences; none is stored until the phone is paired.
 */
object PairKeyManager {
    const val PREF_PAIR_KEY = "fusion_pair_key"

    fun loadPairKey(context: Context): String? =
        DeviceHelper.getPrefString(context, PREF_PAIR_KEY, null)?.takeIf { it.isNotBlank() }

    fun savePairKey(context: Context, key: String) = DeviceHelper.putPrefString(context, PREF_PAIR_KEY, key)

    /** Forgets the key and the phone's address found with it. */
    fun reset(context: Context) {
        DeviceHelper.putPrefString(context, PREF_PAIR_KEY, null)
        DeviceHelper.putPrefString(context, OsrmSettings.PREF_LOCAL_URL, null)
    }
}
