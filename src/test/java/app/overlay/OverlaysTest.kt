/*
 * Covers the two overlay windows. Before each test, ShadowSettings grants overlay permission and
 * MainService.instance is cleared. After each test both overlays are hidden or destroyed, because
 * HudOverlay and FloatingOverlay keep their views and layout params in shared fields. The HUD test
 * finds its switch by walking the SettingsFragment view tree to the row labelled "HUD". The button
 * test feeds MotionEvents straight into a FloatingViewTouchListener and advances the main looper
 * clock to get past the long press.
 */
package app.overlay

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import app.settings.SettingsFragment
import app.strings.StringDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.velneno.hwgps.R
import org.velneno.hwgps.service.MainService
import java.time.Duration

/** The HUD and the floating button: switched on from the DETAILS page, and the button's gestures. */
@RunWith(RobolectricTestRunner::class)
class OverlaysTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens the view tree depth first, listing each group before its children, so a filter can
     * search every descendant.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    @Before
    fun mayDrawOverApps() {
        ShadowSettings.setCanDrawOverlays(true)
        // With no service instance, a tap has no fix to report, which is the toast the button test
        // expects.
        MainService.instance = null
    }

    @After
    fun close() {
        HudOverlay.hide(app)
        FloatingOverlay.destroy(app)
    }

    @Test
    fun theHudSwitchShowsAndHidesTheOverlayWindow() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }
            .setup().get()
        val page = SettingsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        idle()
        // The label's parent is taken as the row, so the switch search stays inside that row.
        // single() fails if the row holds no switch or more than one.
        val row = views(page.requireView()).filterIsInstance<TextView>().first { it.text.toString() == "HUD" }.parent as View
        val switch = views(row).filterIsInstance<SwitchCompat>().single()

        switch.isChecked = true
        idle()
        val hud = HudOverlay.rootLayout!!
        assertTrue(hud.isAttachedToWindow)
        // The clock must read as two digits, a colon, and two digits.
        assertTrue(hud.findViewById<TextView>(R.id.hud_clock).text.matches(Regex("\\d\\d:\\d\\d")))

        switch.isChecked = false
        idle()
        assertNull(HudOverlay.rootLayout)
        // Hiding clears rootLayout and also detaches the very view instance captured when the HUD
        // was shown.
        assertTrue(!hud.isAttachedToWindow)
    }

    @Test
    fun theFloatingButtonTapsAndDragsAfterALongPress() {
        FloatingOverlay.show(app)
        idle()
        val button = FloatingOverlay.overlayLayout!!
        val touch = FloatingViewTouchListener(app)
        // The window's x before the drag, so the move can be checked relative to it.
        val start = FloatingOverlay.layoutParams!!.x
        fun send(action: Int, x: Float, y: Float) {
            val now = SystemClock.uptimeMillis()
            // Each event gets the current uptime as both its down time and its event time, with
            // meta state 0.
            touch.onTouch(button, MotionEvent.obtain(now, now, action, x, y, 0))
        }

        // A short tap tells the fix state (no service runs here).
        send(MotionEvent.ACTION_DOWN, 100f, 100f)
        send(MotionEvent.ACTION_UP, 100f, 100f)
        assertEquals(app.getString(R.string.overlay_fix_none), ShadowToast.getTextOfLatestToast())

        // A small wobble before the long press does not cancel it; after it the button follows the finger.
        send(MotionEvent.ACTION_DOWN, 100f, 100f)
        send(MotionEvent.ACTION_MOVE, 110f, 100f)
        // 600 ms of looper time pass while the finger is still down, which is enough for the long
        // press to fire. The 10 px move before it did not cancel it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        send(MotionEvent.ACTION_MOVE, 160f, 130f)
        send(MotionEvent.ACTION_UP, 160f, 130f)
        val x = FloatingOverlay.layoutParams!!.x
        // The move is measured from the down point, not from the wobble. The finger goes from x
        // 100 to 160, so the window moves 160 − 100 = 60, not 160 − 110 = 50.
        assertEquals(start + 60, x)
        val saved = app.getSharedPreferences(StringDecoder.decrypt(-8854523286939777987L), 0)
        // The dragged x is also saved to shared preferences. The default of -1 makes a missing
        // value fail the check.
        assertEquals(x, saved.getInt(StringDecoder.decrypt(-8854523351364287427L), -1))
    }
}
