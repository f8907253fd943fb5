package app.setup

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.tracking.LocationTracker
import app.tracking.TrackRecord
import kotlin.jvm.internal.Ref

class DirectionClickListener(
    private val clicked: Ref.BooleanRef,
    private val target: TrackRecord,
    private val bearing: Float,
    private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        // One flag is shared by every direction item in a dialog. Only the first click forwards an
        // update; later clicks do nothing.
        if (clicked.element) return
        clicked.element = true

        val tracker = LocationTracker.instance
        LocationTracker.forwardUpdate(tracker, target.latitude, target.longitude, bearing, target.name)
        dialog.dismiss()
    }
}
