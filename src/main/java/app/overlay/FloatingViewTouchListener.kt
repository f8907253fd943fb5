/*
 * Turns touches on the floating overlay into a drag, a short tap, a long tap or nothing.
 * ACTION_DOWN records where the finger and the window started and posts longPressRunnable after
 * the system long-press timeout. The flags in gestureState carry the gesture's state from event to
 * event and decide how each move and the final release are handled. A drag moves the window
 * through FloatingOverlay's shared layoutParams and windowManager, and its end position is saved
 * to shared preferences. Taps either call notifyFixState or open MainActivity, and a boolean
 * preference that defaults to true decides which tap does which.
 */
package app.overlay

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.edit
import app.debuglog.TaskRunnable
import app.setup.DeviceHelper
import app.strings.StringDecoder
import org.velneno.hwgps.MainActivity

class FloatingViewTouchListener(private val context: Context) : View.OnTouchListener {

    /**
     * On release, a dragged position closer than this to the left or top edge snaps to 0.
     */
    private val edgeMargin = FloatingOverlay.dpToPx(context, 24, 1f)

    /**
     * The handler is bound to the main looper, so the long-press callback runs on the UI thread
     * alongside onTouch.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Moving past cancelThreshold before a long press cancels the gesture;
    // after a long press, moving past dragThreshold starts dragging.
    private val gestureState = CallbackAdapter(
        cancelThreshold = maxOf(
            ViewConfiguration.get(context).scaledTouchSlop * 4,
            FloatingOverlay.dpToPx(context, 32, 1f)
        ),
        dragThreshold = maxOf(
            ViewConfiguration.get(context).scaledTouchSlop,
            FloatingOverlay.dpToPx(context, 12, 1f)
        )
    )

    /**
     * startX and startY hold the window position at ACTION_DOWN; each drag frame places the window
     * at that position plus the finger's movement.
     */
    var startX: Int = 0
    var startY: Int = 0
    /**
     * These are screen coordinates at ACTION_DOWN, so the movement stays correct while the window
     * itself moves under the finger.
     */
    var downRawX: Int = 0
    var downRawY: Int = 0

    private val longPressRunnable = TaskRunnable(this, 5)

    /** The long-press timeout fired (TaskRunnable 5): a move now drags, a release is a long tap. */
    fun onLongPress() {
        gestureState.longPressed = true
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // When the overlay is fully transparent, false is returned so the touch is not consumed.
        if (FloatingOverlay.alpha <= 0.0f) return false

        // Without layout params or a window manager the overlay is not attached, so the touch is
        // passed on.
        val params = FloatingOverlay.layoutParams ?: return false
        val wm = FloatingOverlay.windowManager ?: return false
        val metrics = context.resources.displayMetrics

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX.toInt()
                downRawY = event.rawY.toInt()
                startX = params.x
                startY = params.y

                // All three flags are reset at the start of each gesture, so state from an earlier
                // gesture cannot leak into this one.
                gestureState.longPressed = false
                gestureState.dragging = false
                gestureState.ignoring = false

                // This callback is removed on drag, on a cancelled gesture, on release and on
                // ACTION_CANCEL; otherwise it fires and sets longPressed.
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX.toInt() - downRawX
                val deltaY = event.rawY.toInt() - downRawY
                // distSq is compared directly with the pixel thresholds; for example, a
                // dragThreshold of 36 is passed once the finger has moved more than 6 px.
                val distSq = deltaX * deltaX + deltaY * deltaY

                // dragging and ignoring are checked first because they stay set once set, so every
                // later move in the gesture keeps the same classification.
                val action = when {
                    gestureState.dragging -> IntLookupFunction.DRAGGING
                    gestureState.ignoring -> IntLookupFunction.IGNORE
                    gestureState.longPressed && distSq > gestureState.dragThreshold -> {
                        gestureState.dragging = true; IntLookupFunction.START_DRAG
                    }
                    !gestureState.longPressed && distSq > gestureState.cancelThreshold -> {
                        gestureState.ignoring = true; IntLookupFunction.CANCEL_GESTURE
                    }
                    else -> IntLookupFunction.IGNORE
                }

                when (action) {
                    IntLookupFunction.START_DRAG, IntLookupFunction.DRAGGING -> {
                        handler.removeCallbacks(longPressRunnable)
                        // coerceIn keeps the whole view on screen; for example, with a 1080 px
                        // wide screen and a 120 px view, x is held within 0 to 960.
                        params.x = (startX + deltaX).coerceIn(0, metrics.widthPixels - view.width)
                        params.y = (startY + deltaY).coerceIn(0, metrics.heightPixels - view.height)
                        wm.updateViewLayout(FloatingOverlay.overlayLayout, params)
                        true
                    }
                    // Ignored moves still return true, so the overlay keeps receiving the rest of
                    // the gesture.
                    IntLookupFunction.IGNORE -> true
                    IntLookupFunction.CANCEL_GESTURE -> {
                        handler.removeCallbacks(longPressRunnable)
                        true
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                // The order sets priority: a drag wins over an ignored gesture, which wins over a
                // long press; anything else is a short tap.
                val finalAction = when {
                    gestureState.dragging -> ToolkitServiceConnection.SAVE_DRAG
                    gestureState.ignoring -> ToolkitServiceConnection.NONE
                    gestureState.longPressed -> ToolkitServiceConnection.LONG_TAP
                    else -> ToolkitServiceConnection.SHORT_TAP
                }

                when (finalAction) {
                    ToolkitServiceConnection.SAVE_DRAG -> {
                        // If edgeMargin were 72 px, an x of 50 would snap to 0 while an x of 80
                        // would stay.
                        if (params.x < edgeMargin) params.x = 0
                        if (params.y < edgeMargin) params.y = 0

                        val x = params.x
                        val y = params.y
                        context.getSharedPreferences(StringDecoder.decrypt(-8854523286939777987L), Context.MODE_PRIVATE)
                            .edit {
                                putInt(StringDecoder.decrypt(-8854523351364287427L), x)
                                putInt(StringDecoder.decrypt(-8854523359954222019L), y)
                            }

                        // The window is laid out again here so that a snapped position shows on
                        // screen as well as being saved.
                        wm.updateViewLayout(FloatingOverlay.overlayLayout, params)
                        true
                    }

                    ToolkitServiceConnection.SHORT_TAP -> {
                        // With the preference true or unset, a short tap calls notifyFixState and
                        // a long tap opens MainActivity; when it is false, the two are swapped.
                        if (DeviceHelper.getPrefBoolean(context, StringDecoder.decrypt(-8854522711414160323L), true)) {
                            FloatingOverlay.notifyFixState(context)
                        } else {
                            val launchIntent = Intent(context, MainActivity::class.java).apply {
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // context that is not an Activity.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            }
                            context.startActivity(launchIntent)
                        }
                        true
                    }

                    ToolkitServiceConnection.LONG_TAP -> {
                        if (DeviceHelper.getPrefBoolean(context, StringDecoder.decrypt(-8854522711414160323L), true)) {
                            val launchIntent = Intent(context, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            }
                            context.startActivity(launchIntent)
                        } else {
                            FloatingOverlay.notifyFixState(context)
                        }
                        true
                    }

                    ToolkitServiceConnection.NONE -> true
                }
                // The inner when's value is discarded; every release is consumed.
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture removes the pending long press and is marked ignored until
                // the next ACTION_DOWN resets the flags.
                handler.removeCallbacks(longPressRunnable)
                gestureState.longPressed = false
                gestureState.dragging = false
                gestureState.ignoring = true
                true
            }

            else -> false
        }
    }
}
