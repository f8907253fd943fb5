/*
 * Robolectric tests start FindMeActivity with an intent, then read what it leaves behind: the
 * latest dialog's views, the latest toast, and whether the activity is finishing. The tracker
 * flags are global, so each test switches them on first and off afterwards, which keeps one test's
 * state out of the next. The helpers idle the main looper after starting and after each click, so
 * the dialogs and toasts the activity posts exist before anything is asserted. The last test also
 * calls the activity's URI parser and CoordinateParser directly.
 */
package org.velneno.hwgps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.buffer.HeadingTracker
import app.setup.CoordinateParser
import app.strings.StringDecoder
import app.tracking.LocationTracker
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** FindMeActivity's ways in: the intents it handles and the coordinates it reads. */
@RunWith(RobolectricTestRunner::class)
class FindMeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper. Dialogs, toasts and parser callbacks posted there
     * don't exist until this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens a view tree depth-first, putting each group before its children. A leaf gives a
     * list holding only itself.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Button and EditText both extend TextView, so the labels, buttons and input fields of the
     * latest dialog all appear here.
     */
    private fun shownTexts(): List<String> =
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun start(intent: Intent): FindMeActivity {
        // setClass makes the intent explicit but keeps its action and extras, which are what each
        // test varies.
        val activity = Robolectric.buildActivity(FindMeActivity::class.java, intent.setClass(app, FindMeActivity::class.java))
            .setup().get()
        idle()
        return activity
    }

    @Before
    fun calibrated() {
        // Dead reckoning settled and tracking: every find-me branch needs it.
        LocationTracker.isSettled = true
        HeadingTracker.recalculated = true
        LocationTracker.trackingActive = true
    }

    /**
     * The trackers are objects that live for the whole test JVM. Without this reset, the next test
     * class would start calibrated.
     */
    @After
    fun reset() {
        LocationTracker.isSettled = false
        HeadingTracker.recalculated = false
        LocationTracker.trackingActive = false
    }

    @Test
    fun coordinatesOfTheCoordsIntentShowTheTargetDialog() {
        // The clip has spaces on both sides, and the check below expects them trimmed.
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("", " 55.751244, 37.618423 "))
        val activity = start(Intent(StringDecoder.decode(-8854666219156421571L)))

        // The input dialog is prefilled from the clipboard; "Найти" shows the target.
        val input = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single()
        assertEquals("55.751244, 37.618423", input.text.toString())
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text.toString() == "Найти" }.performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The input 55.751244 shows as 55.75124 and 37.618423 as 37.61842, so five decimals are
        // shown.
        assertTrue(shownTexts().contains("Точка: 55.75124, 37.61842"))
        assertTrue(shownTexts().contains("Поиск ближайшей улицы..."))
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun aTextWithoutCoordinatesShowsTheMessageAndCloses() {
        val activity = start(
            Intent(StringDecoder.decode(-8854666876286417859L))
                .putExtra(StringDecoder.decode(-8854667572071119811L), "встречаемся у фонтана")
        )
        assertEquals(StringDecoder.decode(-8854668353755167683L), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun coordinateRules() {
        val activity = start(Intent(StringDecoder.decode(-8854666219156421571L)))
        // A map link's coordinate parameter is "lon<sep>lat"; out-of-range values give nothing.
        val param = StringDecoder.decode(-8854668890626079683L)
        val sep = StringDecoder.decode(-8854669341597645763L)
        // 13.4 comes first in the link but second in the result, because the pair is latitude to
        // longitude.
        assertEquals(52.5 to 13.4, activity.parseLatLngFromUri("https://maps.example/?$param=13.4${sep}52.5"))
        // 95.0 as a latitude is past 90, so the parser returns null.
        assertNull(activity.parseLatLngFromUri("https://maps.example/?$param=13.4${sep}95.0"))

        // Typed coordinates: exactly two numbers, latitude then longitude, each in range.
        fun typed(text: String): Pair<Double, Double>? {
            var got: Pair<Double, Double>? = null
            // got is set only if the callback fires, so a rejected text leaves it null.
            CoordinateParser(EditText(activity).apply { setText(text) }, activity, null) { lat: Double, lon: Double ->
                got = lat to lon
            }.invoke()
            idle()
            return got
        }
        // Both bounds are inclusive: -90 and 180 both pass.
        assertEquals(-90.0 to 180.0, typed("-90, 180"))
        assertNull(typed("91, 10"))
        assertEquals("Допустимы: lat -90..90, lon -180..180", ShadowToast.getTextOfLatestToast())
        // A third number is rejected with its own toast, not the range one.
        assertNull(typed("1, 2, 3"))
        assertEquals("Два числа через запятую", ShadowToast.getTextOfLatestToast())
    }
}
