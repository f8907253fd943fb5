/*
 * Robolectric test that MainActivity shows the feature-intro dialog only on the first launch. It
 * prepares an app that is already set up: bound service, permissions, mock-location op and stored
 * mode. It launches the activity, accepts the intro, then launches a second activity. Intro
 * dialogs are recognised by a TextView titled "Новые функции" anywhere in their window.
 */
package app.setup

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.strings.StringDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.service.MainService

@RunWith(RobolectricTestRunner::class)
class FeatureIntroTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * ShadowDialog lists every dialog shown so far in the test, not only visible ones, so the
     * count after the second launch still includes the first intro.
     */
    private fun introDialogs() = ShadowDialog.getShownDialogs().filter { d ->
        views(d.window!!.decorView).filterIsInstance<TextView>().any { it.text.toString() == "Новые функции" }
    }

    @Test
    fun theFeatureIntroShowsOnceOnTheMainScreen() {
        // A set-up app: permissions, mock-location app and connection mode given on an earlier launch.
        val serviceIntent = Intent(app, MainService::class.java)
        // The service's binder is registered for this intent so MainActivity's bind succeeds.
        val binder = Robolectric.buildService(MainService::class.java, serviceIntent).create().get().onBind(serviceIntent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, ComponentName(app, MainService::class.java), binder)
        shadowOf(app).grantPermissions(*SetupHelper.locationPermissions, *SetupHelper.bluetoothPermissions())
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        app.createDeviceProtectedStorageContext().getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
            .edit().putString("device_mode", "USB").commit()

        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        idle()
        // single() fails if the first launch showed no intro or more than one.
        val intro = introDialogs().single() as AlertDialog
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the intro stores its id as seen.
        assertTrue(FeatureIntro.seenIds(app).isNotEmpty())

        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        idle()
        // The count is still one, the first launch's dialog, so the second launch showed none.
        assertEquals(1, introDialogs().size)
    }
}
