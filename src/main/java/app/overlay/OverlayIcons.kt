package app.overlay

import app.tracking.DrStatusData
import org.velneno.hwgps.R

/** Icons of the floating button by fix-state key (MainService's "fixed", "dr", "notFixed"; "off" = no service). */
object OverlayIcons {
    fun getIconRes(key: String, set: DrStatusData): Int = when (key) {
        "fixed" -> R.drawable.overlay_fix_on
        "dr" -> R.drawable.overlay_fix_dr
        "off" -> R.drawable.overlay_fix_none
        else -> if (set == DrStatusData.DR_READY) R.drawable.overlay_fix_dr else R.drawable.overlay_fix_off
    }
}
