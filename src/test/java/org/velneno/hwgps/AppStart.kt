package org.velneno.hwgps

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import androidx.core.view.children
import android.widget.AdapterView
import android.widget.TextView
import app.setup.DeviceHelper
import app.usb.UsbSerialMonitor
import app.strings.StringDecoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import org.velneno.hwgps.service.MainService
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import receiver.ReceiverStandIn

/**
 * The start command (run with -Dtest=AppStart; surefire's default includes skip it). It starts an
 * activity the way Android does: the launcher activity of the manifest, or -Dapp.component with
 * -Dapp.action, -Dapp.data and -Dapp.extras (k=v;k=v, true/false and whole numbers typed). The
 * manifest's services that hand out a binder are created first (Robolectric needs the binder before
 * bindService) and bound when asked; a service the app starts gets its intent in onStartCommand, on
 * that instance; activities an activity starts are followed. -Dapp.receiver=usb|wifi plugs the
 * receiver stand-in into the running service (USB through UsbSerialMonitor.open, Wi-Fi by UDP to
 * 15122), playing -Dapp.track (lat,lon;lat,lon;... one a second, then no more fixes) with the
 * satellites of -Dapp.sats (G5:44:1,R3:20:0 = constellation+id:SNR:used). The device's
 * accelerometer and gyroscope report at rest on each looper step; its network is validated internet. The main
 * looper runs for -Dapp.run ms (default 3000, in real time), then each of -Dapp.clicks (id/<name> or text,
 * comma-separated) is clicked in order. -Dapp.grant grants permissions first (comma-separated or
 * "all", which also allows drawing over other apps; a later request is answered with the grants as they stand), -Dapp.qualifiers sets the device (e.g. w800dp-h480dp-land).
 * A click on a row's text toggles the switch the row holds. -Dapp.usb=VID:PID hands the started activity an attached
 * USB device; -Dapp.launcher=true then opens the launcher activity. Prints the visible views'
 * text, the latest toast, the started services and the app's other windows; -Dapp.png writes the screen as a PNG. -Dapp.prefs (k=v;...) writes settings first and
 * -Dapp.clipboard puts a text on the clipboard.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val runMs = (System.getProperty("app.run") ?: "3000").toLong()

    @Test
    fun start() {
        System.getProperty("app.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val pm = app.packageManager
        val grant = System.getProperty("app.grant").orEmpty()
        val permissions = if (grant == "all") pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty().toList()
        else grant.split(',').filter { it.isNotBlank() }
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        // "all" also grants drawing over other apps, which a user allows in Android's settings screen.
        if (grant == "all") ShadowSettings.setCanDrawOverlays(true)
        // The setup's mode chooser stores the mode under a hidden key; -Dapp.mode writes it where
        // the setup screen, ModeRestoreAction, UsbAttachActivity and the service read it, as after an earlier launch
        // (the install time MainActivity keeps, so its first-launch clear leaves the mode).
        System.getProperty("app.mode")?.let { mode ->
            app.createDeviceProtectedStorageContext().getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
                .edit().putString("device_mode", mode)
                .putString(StringDecoder.decode(-8854928787687095235L), pm.getPackageInfo(app.packageName, 0).firstInstallTime.toString())
                .commit()
            DeviceHelper.putPrefString(app, StringDecoder.decode(-8854688913763613635L), mode)
            DeviceHelper.putPrefString(app, MainService.PREF_DEVICE_MODE, mode)
            DeviceHelper.putPrefString(app, StringDecoder.decode(-8854670204886072259L), mode)
        }
        // -Dapp.prefs='key=value;...': settings without a screen (the servers' URLs), as set on an earlier run.
        System.getProperty("app.prefs")?.split(';')?.filter { '=' in it }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            if (v == "true" || v == "false") DeviceHelper.putPrefBoolean(app, k, v.toBoolean()) else DeviceHelper.putPrefString(app, k, v)
        }
        // -Dapp.clipboard: what the user copied before (e.g. coordinates the find-me dialog takes up).
        System.getProperty("app.clipboard")?.let {
            app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(null, it))
        }
        bindServices()
        val component = System.getProperty("app.component")
        var intent = if (component == null) pm.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if (component.startsWith(".")) app.packageName + component else component)
        System.getProperty("app.action")?.let { intent.action = it }
        System.getProperty("app.data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("app.extras")?.split(';')?.filter { '=' in it }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                v.toIntOrNull() != null -> intent.putExtra(k, v.toInt())
                else -> intent.putExtra(k, v)
            }
        }
        // -Dapp.usb=VID:PID: the device Android attaches, listed by UsbManager and handed in the intent
        // (also under the app's hidden extra key, which the stand-in decoder does not turn into Android's).
        System.getProperty("app.usb")?.split(':')?.let { (vid, pid) ->
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", vid.toInt(), pid.toInt(), 0, 0, 0, null, null, "1.0",
                arrayOf(), null, false, false, false, false, false).build(IUsbSerialReader.Default())
            shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            intent.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(StringDecoder.decode(-8854670604318030787L), device)
        }
        var activity = launch(intent)
        // -Dapp.launcher=true: then the user opens the app from its icon (after plugging the receiver in, say).
        if (System.getProperty("app.launcher") == "true") activity = launch(pm.getLaunchIntentForPackage(app.packageName)!!)
        for (click in System.getProperty("app.clicks").orEmpty().split(',').filter { it.isNotBlank() }) {
            val target = roots(activity).firstNotNullOfOrNull { find(it, click) }
                ?: error("nothing to click: $click")
            click(target)
            activity = follow(activity)
        }
        for (root in roots(activity)) printTexts(root)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        windows.filter { w -> roots(activity).none { it === w } }.forEach { println("window: ${it.javaClass.name} ${it.width}x${it.height}") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        if (plugged) receiver.commands.forEach { println("receiver got: " + it.begin + " " + it.data.toList()) }
        app.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { println("android location: $it") }
        System.getProperty("app.png")?.let { writePng(activity, File(it)) }
    }

    /** Android creates a bound service on demand; Robolectric needs its binder up front. */
    private fun bindServices() {
        val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        for (info in services) {
            val intent = Intent().setClassName(app, info.name)
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(info.name) as Class<android.app.Service>, intent).create()
            val binder = controller.get().onBind(intent)
            if (binder == null) controller.destroy()
            else {
                controllers[info.name] = controller
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, info.name), binder)
            }
        }
    }

    private val controllers = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    /** Hands each intent the app started one of its services with to that service's onStartCommand. */
    @Suppress("UNCHECKED_CAST")
    private fun deliverStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            println("started service: $name")
            val controller = controllers.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    // The device's accelerometer and gyroscope, at rest, reporting to whoever listens at each step.
    private val sensorManager = app.getSystemService(SensorManager::class.java)

    // The device is on a validated internet connection, as a phone on a working network reports.
    init {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    private val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).map { type ->
        ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }
    }

    /** Runs the main looper for [ms] in real time, delivering service starts. */
    private fun run(ms: Long) {
        for (step in 0 until ms step 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            deliverStarts()
            for (sensor in sensors) shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(if (sensor.type == Sensor.TYPE_ACCELEROMETER) floatArrayOf(0f, 0f, 9.81f) else FloatArray(3)).build())
            if (receiverLink != null) plugReceiver()
            Thread.sleep(100)
        }
    }

    private val receiverLink = System.getProperty("app.receiver")
    private val receiver = ReceiverStandIn()
    private var plugged = false

    /** Once the service runs its session, the receiver stand-in plays the track into it, one position a second. */
    private fun plugReceiver() {
        val session = MainService.instance?.session ?: return
        if (plugged) return
        plugged = true
        receiver.satellites = System.getProperty("app.sats").orEmpty().split(',').filter { it.isNotBlank() }.map {
            val (sat, snr, used) = it.split(':')
            ReceiverStandIn.Satellite(sat[0], sat.substring(1).toInt(), snr.toInt(), used == "1")
        }
        val points = System.getProperty("app.track").orEmpty().split(';').filter { ',' in it }
            .map { it.split(',').let { (lat, lon) -> lat.trim().toDouble() to lon.trim().toDouble() } }
        if (receiverLink == "usb") {
            (session as UsbSerialMonitor).open(receiver.usbPort())
            receiver.connectUsb()
        }
        var i = 0
        Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }.scheduleAtFixedRate({
            val (lat, lon) = points.getOrNull(i) ?: return@scheduleAtFixedRate
            val moved = FloatArray(2)
            points.getOrNull(i + 1)?.let { (nextLat, nextLon) -> Location.distanceBetween(lat, lon, nextLat, nextLon, moved) }
            val position = ReceiverStandIn.Position(lat, lon, speedMps = moved[0], bearingDeg = (moved[1] + 360) % 360)
            if (receiverLink == "usb") receiver.sendPosition(position) else receiver.sendUdp(position)
            i++
        }, 1, 1, TimeUnit.SECONDS)
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        controller = Robolectric.buildActivity(cls, intent).setup()
        return follow(controller.get())
    }

    // The current activity's controller: a recreated activity (a night-mode change) is its new get().
    private lateinit var controller: ActivityController<Activity>

    private var answered: Any? = null

    /**
     * Runs the looper, answers a permission request the way the system dialog does (what is not
     * granted yet is denied), then moves on to an activity the current one started.
     */
    private fun follow(current: Activity): Activity {
        run(runMs)
        shadowOf(current).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
            answered = request
            val results = request.requestedPermissions.map { current.checkSelfPermission(it) }.toIntArray()
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            run(runMs)
        }
        val next = shadowOf(app).nextStartedActivity ?: shadowOf(current).nextStartedActivity
        return if (next?.component?.packageName == app.packageName) launch(next) else controller.get()
    }

    private fun roots(activity: Activity): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        return listOfNotNull(dialog?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
    }

    private fun find(view: View, click: String): View? {
        if (click.startsWith("id/")) {
            val id = app.resources.getIdentifier(click.substring(3), "id", app.packageName)
            return view.findViewById<View>(id)?.takeIf { it.isShown }
        }
        if (view is TextView && view.isShown && view.text.toString() == click) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), click)?.let { return it }
        return null
    }

    /** Clicks the view, or the clickable view or list item that holds it. */
    private fun click(view: View) {
        var v: View = view
        while (true) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                parent.performItemClick(v, position, parent.getItemIdAtPosition(position))
                return
            }
            if (v.isClickable || parent !is View) { v.performClick(); return }
            // A row holding a switch: the click toggles the switch.
            if (parent is ViewGroup) parent.children.firstOrNull { it is CompoundButton }?.let { it.performClick(); return }
            v = parent
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("text: " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun writePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // A showing dialog is drawn centred over the dimmed activity, as on screen.
        roots(activity).firstOrNull { it !== root }?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: " + file.absolutePath)
    }
}
