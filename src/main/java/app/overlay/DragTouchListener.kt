/*
 * Lets the user drag the overlay window while keeping it on screen. ACTION_DOWN records where the
 * finger and the window started. ACTION_MOVE shifts the window by the finger's travel. UP or
 * CANCEL clamps the position, snaps it to the left and top edges, and saves x and y to
 * SharedPreferences. All window state comes from HudOverlay, so nothing happens until its
 * layoutParams and windowManager exist.
 */
package app.overlay

import android.content.Context
import android.view.MotionEvent
import android.view.View
import app.strings.StringDecoder

// Перетаскивание окна + прилипание к левому и верхнему краям экрана.
// Позиция сохраняется в SharedPreferences. Берёт состояние через HudOverlay.*.
internal class DragTouchListener(private val ctx: Context) : View.OnTouchListener {
    private var downX = 0
    private var downY = 0
    private var startX = 0
    private var startY = 0
    /**
     * 24 dp converted to pixels, for example 48 px at density 2.0.
     */
    private val snapDistPx = (ctx.resources.displayMetrics.density * 24).toInt()

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        // Returning false while the overlay is not set up leaves the event unconsumed.
        val lp = HudOverlay.layoutParams ?: return false
        val wm = HudOverlay.windowManager ?: return false
        val res = ctx.resources
        val dm = res.displayMetrics
        val scrW = dm.widthPixels
        val scrH = dm.heightPixels
        val w = v.width
        val h = v.height

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX.toInt()
                downY = e.rawY.toInt()
                startX = lp.x
                startY = lp.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Position is start plus finger travel, clamped to 0..scrW - w, for example startX
                // 100 with the finger going from 300 to 350 gives x 150.
                lp.x = (startX + (e.rawX.toInt() - downX)).coerceIn(0, scrW - w)
                lp.y = (startY + (e.rawY.toInt() - downY)).coerceIn(0, scrH - h)
                wm.updateViewLayout(HudOverlay.rootLayout, lp)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Clamped again before snapping, so the saved values stay inside the screen.
                lp.x = lp.x.coerceIn(0, scrW - w)
                lp.y = lp.y.coerceIn(0, scrH - h)
                // With snapDistPx 48, x 30 snaps to 0 and x 60 stays where it is.
                if (lp.x < scrW / 2 && lp.x < snapDistPx) lp.x = 0
                if (lp.y < snapDistPx) lp.y = 0
                // The file and key names come from StringDecoder, and apply() writes in the
                // background.
                ctx.getSharedPreferences(StringDecoder.decode(-8854530579794246595L), Context.MODE_PRIVATE)
                    .edit()
                    .putInt(StringDecoder.decode(-8854530614153984963L), lp.x)
                    .putInt(StringDecoder.decode(-8854530622743919555L), lp.y)
                    .apply()
                wm.updateViewLayout(HudOverlay.rootLayout, lp)
                return true
            }
        }
        // Any other action is left unconsumed.
        return false
    }
}
