package org.velneno.hwgps

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import app.setup.DeviceHelper
import app.strings.StringDecoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.velneno.hwgps.service.MainService
import java.io.File
import java.time.Duration

/**
 * The start command (run with -Dtest=AppStart; surefire's default includes skip it). It starts an
 * activity the way Android does: the launcher activity of the manifest, or -Dapp.component with
 * -Dapp.action, -Dapp.data and -Dapp.extras (k=v;k=v, true/false and whole numbers typed). The
 * manifest's services that hand out a binder are created first (Robolectric needs the binder before
 * bindService) and bound when asked; activities an activity starts are followed. The main
 * looper runs for -Dapp.run ms (default 3000), then each of -Dapp.clicks (id/<name> or text,
 * comma-separated) is clicked in order. -Dapp.grant grants permissions first (comma-separated or
 * "all"; a later request is answered with the grants as they stand), -Dapp.qualifiers sets the device (e.g. w800dp-h480dp-land). Prints the visible views'
 * text; -Dapp.png writes the screen as a PNG.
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
        // The setup's mode chooser stores the mode under a hidden key; -Dapp.mode writes it where
        // the setup screen, ModeRestoreAction and the service read it, as after an earlier launch
        // (the install time MainActivity keeps, so its first-launch clear leaves the mode).
        System.getProperty("app.mode")?.let { mode ->
            app.createDeviceProtectedStorageContext().getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
                .edit().putString("device_mode", mode)
                .putString(StringDecoder.decode(-8854928787687095235L), pm.getPackageInfo(app.packageName, 0).firstInstallTime.toString())
                .commit()
            DeviceHelper.putPrefString(app, StringDecoder.decode(-8854688913763613635L), mode)
            DeviceHelper.putPrefString(app, MainService.PREF_DEVICE_MODE, mode)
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
        var activity = launch(intent)
        for (click in System.getProperty("app.clicks").orEmpty().split(',').filter { it.isNotBlank() }) {
            val target = roots(activity).firstNotNullOfOrNull { find(it, click) }
                ?: error("nothing to click: $click")
            click(target)
            activity = follow(activity)
        }
        for (root in roots(activity)) printTexts(root)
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
            else shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, info.name), binder)
        }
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(runMs))
        shadowOf(current).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
            answered = request
            val results = request.requestedPermissions.map { current.checkSelfPermission(it) }.toIntArray()
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(runMs))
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
