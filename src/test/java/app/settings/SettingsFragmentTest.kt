package app.settings

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager2.widget.ViewPager2
import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.device.model.DeviceConfiguration
import app.network.ApiProvider
import app.setup.DeviceHelper
import app.setup.InternetState
import app.setup.SetupHelper
import app.strings.StringDecoder
import app.tracking.AppContextHolder
import app.ui.activation.ConnectingModule
import app.ui.activation.LoadPhase
import app.ui.activation.ShowingQrState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.R
import org.velneno.hwgps.service.MainService
import server.DeviceHandler
import server.RegisterStartHandler
import server.StandInServer
import server.UpdateHandler
import java.time.Duration

/** The DETAILS tab (SettingsFragment): its rows, the config writes, the commands and the activation card. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * The shared Robolectric application. Preferences and system-service shadows set through it
     * are seen by the activities and services each test builds.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task already queued on the main looper, so posted fragment work, dialog shows and
     * collections finish before the next assertion. It does not advance the clock for delayed
     * tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Flattens a view tree depth-first, parent before children, so the result holds the root and
     * every descendant. A view that is not a group yields a one-element list.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Buttons and edit fields extend TextView, so their texts are included too.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Matches the whole text exactly and throws NoSuchElementException when no view matches, so a
     * missing row fails at the lookup itself.
     */
    private fun titled(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    /** The page in a plain activity of the app's theme. */
    private fun host(): SettingsFragment {
        // The theme is set before setup() creates the views, because the page's AppCompat widgets
        // are inflated against it.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        val fragment = SettingsFragment()
        // commitNow attaches the fragment synchronously into the content frame, so its view exists
        // before idle() runs the remaining posted work.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    /**
     * Collection starts at once on the caller's thread because the dispatcher is unconfined, so
     * the button tests can read the list right after performClick without idling. Non-command
     * events are ignored. The caller must cancel the returned scope, or the collector stays
     * suspended on the channel.
     */
    private fun recordCommands(fragment: SettingsFragment, into: MutableList<BluetoothCommand>): CoroutineScope {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { fragment.gnssViewModel().eventChannel.collect { if (it is BluetoothCommand) into.add(it) } }
        return scope
    }

    @Test
    fun detailsTabShowsItsSectionsAndRows() {
        val serviceIntent = Intent(app, MainService::class.java)
        // The service is created directly and its binder registered for this intent, so the
        // activity's bindService connects to a live MainService.
        val binder = Robolectric.buildService(MainService::class.java, serviceIntent).create().get().onBind(serviceIntent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, ComponentName(app, MainService::class.java), binder)
        // Granted permissions and an allowed mock-location op match an app that was already set
        // up, as in the feature-intro test.
        shadowOf(app).grantPermissions(*SetupHelper.locationPermissions, *SetupHelper.bluetoothPermissions())
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // The connection mode is stored in device-protected storage, in a preference file named by
        // StringDecoder.
        app.createDeviceProtectedStorageContext().getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
            .edit().putString("device_mode", "USB").commit()
        DeviceHelper.putPrefString(app, MainService.PREF_DEVICE_MODE, "USB")
        // The mode ModeRestoreAction restores when the service binds, under its own (hidden) key.
        DeviceHelper.putPrefString(app, StringDecoder.decode(-8854688913763613635L), "USB")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        idle()
        // After selectTab(null) the pager is expected on index 2, where the settings page is
        // placed.
        main.selectTab(null)
        idle()
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(2, pager.currentItem)
        // single() also fails if more than one SettingsFragment is attached.
        val page = main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val shown = texts(page.requireView())
        // Each section title must appear exactly twice among the page's texts. The second element
        // of each SECTION_TITLES pair is not used here.
        SettingsFragment.SECTION_TITLES.forEach { (title, _) -> assertEquals(title, 2, shown.count { it == title }) }
        assertTrue(shown.containsAll(listOf("Серийный номер", "Задержка старта, с (0–60)", "Источник", "Тема", "НАЙТИ МОДУЛЬ")))
    }

    @Test
    fun configWritesInRangeGoToTheModuleAndOthersAreRefused() {
        val fragment = host()
        val sent = mutableListOf<BluetoothCommand>()
        val scope = recordCommands(fragment, sent)

        // Clicks the label's parent, the row container, to open the edit dialog. It then types
        // into the dialog's only EditText and confirms. The idle() after each step lets the dialog
        // appear and the submit handler run.
        fun enter(row: String, value: String) {
            titled(fragment.requireView(), row).let { (it.parent as View).performClick() }
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(value)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }

        // 61 is one above the 0–60 range, so nothing is sent and a toast names the refused value.
        enter("Задержка старта, с (0–60)", "61")
        assertTrue(sent.isEmpty())
        assertEquals("Недопустимое значение: 61", ShadowToast.getTextOfLatestToast())
        enter("Задержка старта, с (0–60)", "60")
        // One accepted write emits two commands: the write itself, then a config re-read. The
        // begin and end types are checked pairwise.
        assertEquals(listOf(CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_REREAD), sent.map { it.begin })
        assertEquals(listOf(CommandType2.CONFIG_WRITE_DONE, CommandType2.CONFIG_REREAD), sent.map { it.end })
        // The write payload is the StringDecoder.a text, then ": ", then the value.
        assertEquals(StringDecoder.a(-8854644692780334019L) + ": 60", String(sent[0].data))
        // The row's second child holds the shown value, which reads 60 right after the accepted
        // write.
        assertEquals("60", titled(fragment.requireView(), "Задержка старта, с (0–60)").let { row ->
            ((row.parent as ViewGroup).getChildAt(1) as TextView).text.toString()
        })

        // The other ranges, inclusive; text that is no number is refused too.
        val ranges = mapOf(2 to (0..600), 11 to (-200..5000), 12 to (-200..5000), 13 to (0..230))
        // Each slot is tried at its lower bound (accepted), one above the upper bound, one below
        // the lower bound and with non-numeric text (all refused). Only the accepted call emits,
        // hence exactly 2 commands per slot. For slot 13: 0 passes, while 231, -1 and "abc" are
        // refused.
        for ((slot, range) in ranges) {
            sent.clear()
            // SettingsActionHandler takes a slot number, and invoking it returns whether the value
            // was accepted.
            assertEquals(true, SettingsActionHandler(fragment, slot)(range.first.toString()))
            assertEquals(false, SettingsActionHandler(fragment, slot)((range.last + 1).toString()))
            assertEquals(false, SettingsActionHandler(fragment, slot)((range.first - 1).toString()))
            assertEquals(false, SettingsActionHandler(fragment, slot)("abc"))
            assertEquals(2, sent.size)
        }
        scope.cancel()
    }

    @Test
    fun commandButtonsSendTheirUbxByteOnceTheModuleIsConnected() {
        val fragment = host()
        val sent = mutableListOf<BluetoothCommand>()
        val scope = recordCommands(fragment, sent)
        val hot = titled(fragment.requireView(), "Горячий перезапуск") as Button
        // Until module info arrives, the command buttons stay disabled.
        assertFalse(hot.isEnabled)

        // showInfo with a configuration that carries a serial number enables the command buttons.
        fragment.showInfo(DeviceConfiguration().apply { serialNumber = "HW12345" })
        idle()
        assertTrue(hot.isEnabled)
        val buttons = listOf("Горячий перезапуск" to CommandType.UBX_CC_RELOAD_HOT, "Тёплый перезапуск" to CommandType.UBX_CC_RELOAD_WARM,
            "Холодный перезапуск" to CommandType.UBX_CC_RELOAD_COLD, "Перезапуск без фикса" to CommandType.UBX_CC_NO_FIX_AUTO_RESTART,
            "Заводские настройки" to CommandType.UBX_CC_FACTORY_DEFAULTS)
        for ((label, command) in buttons) {
            sent.clear()
            titled(fragment.requireView(), label).performClick()
            val only = sent.single()
            // Each button emits one UBX command whose single data byte is the command's ordinal in
            // CommandType.
            assertEquals(command.ordinal, only.data.single().toInt())
            assertEquals(CommandType2.UBX_COMMAND_REQUEST, only.begin)
            assertEquals(CommandType2.UBX_COMMAND_DONE, only.end)
        }
        // The hot restart is the one byte the code fixes (10); factory defaults locks the buttons.
        assertEquals(10, CommandType.UBX_CC_RELOAD_HOT.ordinal)
        // Factory defaults is the last button clicked, and afterwards the hot-restart button is
        // disabled again.
        assertFalse(hot.isEnabled)
        // The hardware switch goes out on the DEV channel only; this build is no DEV build.
        sent.clear()
        // Slot 18 is run through GpsActionRunner, and in this build nothing reaches the event
        // channel.
        GpsActionRunner(fragment, 18).invoke()
        assertTrue(sent.isEmpty())
        // GNSS mode ALL/ANTISPOOF also keep the anti-spoof flag.
        SettingsActionHandler(fragment, 4)(StringDecoder.a(-8854645787996994499L))
        // Choosing the StringDecoder mode value emits the anti-spoof command byte and sets a
        // boolean preference to true.
        assertEquals(CommandType.UBX_CC_GNSS_ANTISPOOF.ordinal, sent.single().data.single().toInt())
        assertTrue(DeviceHelper.getPrefBoolean(app, StringDecoder.a(-8854646045695032259L), false))
        scope.cancel()
    }

    @Test
    fun choiceRowsListTheirLabelsAndHandTheChosenValueOn() {
        val fragment = host()
        val sent = mutableListOf<BluetoothCommand>()
        val scope = recordCommands(fragment, sent)

        // Picks [pick] from the row's dialog; the row then shows what it keeps (read at once, as a
        // night-mode change recreates the activity on the next loop).
        fun shown(row: String) = ((titled(fragment.requireView(), row).parent as ViewGroup).getChildAt(1) as TextView).text.toString()
        // Opens the row's choice dialog and checks that its list shows exactly the given labels,
        // in order. It then clicks the wanted item and returns the row's displayed text.
        fun choose(row: String, labels: List<String>, pick: String): String {
            titled(fragment.requireView(), row).let { (it.parent as View).performClick() }
            idle()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(labels, (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
            // The position comes from the label list. A null view is enough for the dialog's item
            // listener.
            list.performItemClick(null, labels.indexOf(pick), 0)
            return shown(row)
        }

        // A module's rate (Hz) shows as the row's label.
        fragment.showInfo(DeviceConfiguration().apply { serialNumber = "HW12345"; measurementRate = 1 })
        // A measurementRate of 1 shows as the label "1 Гц".
        assertEquals("1 Гц", shown("Частота измерений"))
        assertEquals("5 Гц", choose("Частота измерений", listOf("1 Гц", "2 Гц", "5 Гц", "10 Гц"), "5 Гц"))
        choose("Режим GNSS", listOf("Режим 0", "Режим 1", "Режим 2", "Режим 3"), "Режим 2")
        // Picking "Режим 2" emits exactly one command, carrying the ordinal of UBX_CC_GNSS_MODE_2.
        assertEquals(CommandType.UBX_CC_GNSS_MODE_2.ordinal, sent.single().data.single().toInt())
        try {
            assertEquals("Тёмная", choose("Тема", listOf("Тёмная", "Светлая", "Как в системе"), "Тёмная"))
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            // The default night mode is process-wide static state. Resetting it in finally keeps
            // later tests out of dark mode even when an assertion fails.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        }
        scope.cancel()
    }

    @Test
    fun theUpdateLineOpensTheUpdateDialogAndItsReleaseNotes() {
        val update = UpdateHandler()
        // The server answers update requests through the handler's serve function.
        val server = StandInServer().register(update::serve).startServer()
        try {
            AppContextHolder.context = app
            DeviceHelper.putPrefString(app, ApiProvider.KEY_BASE_URL, server.baseUrl)
            // The release notes the app asks for under its own (hidden) product type.
            update.publish(StringDecoder.a(-8855200547447782339L), "9.9", 9999, ByteArray(0), "Новый фильтр")
            val fragment = host()
            // Clicking the update line opens a dialog, and that dialog's neutral button opens the
            // release notes.
            titled(fragment.requireView(), "Обновлений нет").performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            idle()
            val notes = ShadowDialog.getLatestDialog()
            // The notes arrive asynchronously, so the test alternates idle() with 20 ms sleeps for
            // up to 10 s until the text appears.
            val until = System.currentTimeMillis() + 10_000
            while (texts(notes.window!!.decorView).none { "Новый фильтр" in it } && System.currentTimeMillis() < until) {
                idle()
                Thread.sleep(20)
            }
            // The version and the notes must appear together in a single text view.
            assertTrue(texts(notes.window!!.decorView).any { "9.9" in it && "Новый фильтр" in it })
        } finally {
            server.stop()
        }
    }

    @Test
    fun activationCardWalksFromFindingTheModuleToTheRegistrationQr() {
        val device = DeviceHandler()
        val registration = RegisterStartHandler()
        val server = StandInServer().register(device::serve).register(registration::serve).startServer()
        try {
            AppContextHolder.context = app
            DeviceHelper.putPrefString(app, ApiProvider.KEY_BASE_URL, server.baseUrl)
            DeviceHelper.putPrefString(app, MainService.PREF_DEVICE_MODE, "BLUETOOTH")
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Gives the active network validated internet capability.
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            // Creates the MainService without binding it.
            Robolectric.buildService(MainService::class.java).create()
            val fragment = host()
            // The button is found by tag because its text changes with the card's state.
            val button = fragment.requireView().findViewWithTag<Button>(SettingsFragment.TAG_CARD_BUTTON)
            assertEquals("НАЙТИ МОДУЛЬ", button.text.toString())

            button.performClick()
            idle()
            assertTrue(fragment.currentState is ConnectingModule)

            // The module connects and reports its serial; the internet check found the network.
            InternetState.current = InternetState.CONNECTED
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Publishing a configuration with a serial on fixFlow simulates the module reporting
            // in. With internet connected, the card then moves to ShowingQrState.
            fragment.gnssViewModel().fixFlow.value = DeviceConfiguration().apply { serialNumber = "HW12345" }
            idle()
            assertSame(ShowingQrState, fragment.currentState)
            assertEquals("ПОЛУЧИТЬ QR-КОД", button.text.toString())
            assertTrue(button.isEnabled)

            button.performClick()
            // The QR image is loaded asynchronously, so the loop polls for up to 10 s until the
            // icon has a drawable.
            val until = System.currentTimeMillis() + 10_000
            while (fragment.iconView.drawable == null && System.currentTimeMillis() < until) {
                idle()
                Thread.sleep(20)
            }
            assertNotNull(fragment.iconView.drawable)
            assertTrue(fragment.dialog2.isShowing)
            assertSame(LoadPhase, fragment.currentState)
            // The registration handler issued exactly one code, and it is keyed to the module's
            // serial.
            assertEquals("HW12345", registration.issued.values.single())
            assertEquals(300, fragment.count)
        } finally {
            server.stop()
        }
    }
}
