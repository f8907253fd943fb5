package app.overlay

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.strings.StringDecoder
import app.tracking.DrStatusData
import app.tracking.LocationTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.velneno.hwgps.R
import org.velneno.hwgps.service.MainService

/**
 * The floating button: a round icon over other apps showing the fix state (refreshed every second
 * by periodicUpdate, a change cross-fades). A tap tells the fix state or opens the app
 * (FloatingViewTouchListener); it is dragged after a long press.
 */
object FloatingOverlay {
    var scope: CoroutineScope? = null
    var windowManager: WindowManager? = null
    var layoutParams: WindowManager.LayoutParams? = null
    var overlayLayout: View? = null
    /** The icon swap animation while it runs (ImageViewAnimatorListener clears it). */
    var runningSet: AnimatorSet? = null
    /** At 0 the button is invisible and lets touches through. */
    var alpha: Float = 1f

    private var appContext: Context? = null
    private var receiver: BootReceiver? = null
    private var shownKey: String? = null

    fun dpToPx(context: Context, dp: Int, scale: Float): Int =
        (dp * context.resources.displayMetrics.density * scale).toInt()

    /** An overlay window of its content's size at [x], [y] from the top left; it takes no focus. */
    fun windowParams(x: Int, y: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        this.x = x
        this.y = y
    }

    fun show(ctx: Context) {
        if (overlayLayout != null) return
        val app = ctx.applicationContext
        if (!Settings.canDrawOverlays(app)) return
        val wm = app.getSystemService(WindowManager::class.java) ?: return
        val root = LayoutInflater.from(app).inflate(R.layout.overlay_floating, null)
        // The position FloatingViewTouchListener saved after a drag.
        val prefs = app.getSharedPreferences(StringDecoder.decrypt(-8854523286939777987L), Context.MODE_PRIVATE)
        val lp = windowParams(
            prefs.getInt(StringDecoder.decrypt(-8854523351364287427L), 0),
            prefs.getInt(StringDecoder.decrypt(-8854523359954222019L), 0)
        )
        root.alpha = alpha
        root.setOnTouchListener(FloatingViewTouchListener(app))
        wm.addView(root, lp)
        appContext = app
        windowManager = wm
        layoutParams = lp
        overlayLayout = root
        shownKey = null
        refreshOverlay(app)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { s ->
            s.launch { s.periodicUpdate(app) }
        }
        receiver = BootReceiver(0).also {
            registerOverlayReceiver(app, it, StringDecoder.decrypt(-8854526460920609731L))
        }
    }

    fun destroy(ctx: Context) {
        val root = overlayLayout ?: return
        val app = appContext ?: ctx.applicationContext
        scope?.cancel()
        scope = null
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        receiver = null
        runningSet?.cancel()
        runningSet = null
        runCatching { windowManager?.removeView(root) }
        overlayLayout = null
        layoutParams = null
        windowManager = null
        appContext = null
    }

    /** Shows the icon of the current fix state; a changed state cross-fades to the new icon. */
    fun refreshOverlay(context: Context) {
        val image = overlayLayout?.findViewById<ImageView>(R.id.overlay_icon) ?: return
        val key = fixKey()
        if (key == shownKey || runningSet != null) return
        val set = if (LocationTracker.calibrated) DrStatusData.DR_READY else DrStatusData.GNSS
        if (shownKey == null) {
            image.setImageResource(OverlayIcons.getIconRes(key, set))
            shownKey = key
            return
        }
        shownKey = key
        runningSet = AnimatorSet().apply {
            playSequentially(
                ObjectAnimator.ofFloat(image, View.ALPHA, 1f, 0f).setDuration(150L),
                ObjectAnimator.ofFloat(image, View.ALPHA, 0f, 1f).setDuration(150L)
            )
            addListener(ImageViewAnimatorListener(image, key, set))
            start()
        }
    }

    /** Tells the current fix state in a toast. */
    fun notifyFixState(context: Context) {
        val text = when (fixKey()) {
            "fixed" -> R.string.overlay_fix_on
            "dr" -> R.string.overlay_fix_dr
            "off" -> R.string.overlay_fix_none
            else -> R.string.overlay_fix_off
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    private fun fixKey(): String = MainService.instance?.uiStateFlow?.value?.fixState ?: "off"
}
