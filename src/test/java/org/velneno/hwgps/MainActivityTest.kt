/*
 * Two Robolectric tests bring MainActivity up the way a user would, checking the hop to
 * SetupActivity, the tab count and the binding to MainService. Each test first builds a real
 * MainService and registers its binder with the shadow application, so the activity's bind request
 * connects to it inside the test. The first test's steps depend on order: a launch with nothing
 * granted must hand over to setup. Setup must then be given permissions, mock-location access and
 * a mode before its continue button leads on, and only after that does MainActivity stay open.
 */
package org.velneno.hwgps

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.widget.Button
import app.network2.NetworkState
import app.setup.BuildChannel
import app.setup.SetupHelper
import app.setup.DeviceHelper
import app.strings.StringDecoder
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velneno.hwgps.service.MainService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherGoesThroughSetupUntilGrantedThenShowsTabsAndBindsService() {
        val serviceIntent = Intent(app, MainService::class.java)
        // onBind is called on the test's own service instance, and the binder it returns is what
        // the binding activity receives.
        val binder = Robolectric.buildService(MainService::class.java, serviceIntent).create().get().onBind(serviceIntent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, ComponentName(app, MainService::class.java), binder)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        // Nothing granted yet: the launcher hands over to setup and closes.
        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(first.isFinishing)
        // Takes the next intent from the shadow's list of started activities. The intent is
        // consumed, so the later read sees only what setup starts.
        val setupIntent = shadowOf(app).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setupIntent.component!!.className)

        // What the user gives setup: the permissions, the mock-location app and the connection mode.
        shadowOf(app).grantPermissions(*SetupHelper.locationPermissions, *SetupHelper.bluetoothPermissions())
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // commit writes synchronously, so the value is stored before setup is built on the
        // following lines.
        app.createDeviceProtectedStorageContext().getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
            .edit().putString("device_mode", "USB").commit()
        val setup = Robolectric.buildActivity(SetupActivity::class.java, setupIntent).setup().get()
        setup.findViewById<Button>(R.id.setup_continue).performClick()
        val mainIntent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)

        // The mode ModeRestoreAction restores when the service binds, under its own (hidden) key.
        DeviceHelper.putPrefString(app, StringDecoder.decode(-8854688913763613635L), "USB")
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        // Idling lets the queued service connection arrive before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        assertEquals(5, main.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertNotNull(main.service)

        // Closed before the service has connected, the activity still lets go of its binding.
        Robolectric.buildActivity(MainActivity::class.java, mainIntent).create().destroy()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun aDevBuildPagesInTheGnssDebugAndLogPages() {
        val serviceIntent = Intent(app, MainService::class.java)
        val binder = Robolectric.buildService(MainService::class.java, serviceIntent).create().get().onBind(serviceIntent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, ComponentName(app, MainService::class.java), binder)
        shadowOf(app).grantPermissions(*SetupHelper.locationPermissions, *SetupHelper.bluetoothPermissions())
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        app.createDeviceProtectedStorageContext().getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
            .edit().putString("device_mode", "USB").commit()
        DeviceHelper.putPrefString(app, StringDecoder.decode(-8854688913763613635L), "USB")
        BuildChannel.current = BuildChannel.DEV
        try {
            // Permissions and mode are already in place, so a plain explicit intent opens the
            // activity with no setup hop.
            val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // This build shows eight tabs, against five in the release test above.
            assertEquals(8, main.findViewById<TabLayout>(R.id.tabLayout).tabCount)
            assertTrue(main.pagerAdapter.itemTypes.containsAll(listOf(NetworkState.GNSS, NetworkState.DEBUG, NetworkState.LOG)))
        } finally {
            // Resets to RELEASE even when an assertion fails, because the channel is global and
            // the other test expects the release tab count.
            BuildChannel.current = BuildChannel.RELEASE
        }
    }
}
