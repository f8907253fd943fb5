/*
 * Builds the setup checklist. A fixed list of items is filtered by the stored connection mode, and
 * each item becomes a row whose done flag comes from live permission, settings or preference
 * checks. The counting helpers read those rows to report how many required items exist, how many
 * are still missing, and whether all of them are done. markSetupComplete finishes first-run setup
 * only while a pending flag is still set. modeKeys and modeLabels are parallel arrays matched by
 * index.
 */
package app.setup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import app.status.MockLocationCheck
import app.strings.StringDecoder
import androidx.core.content.ContextCompat
import app.log.Logger

object SetupHelper {

    /**
     * Labels shown to the user. Index i here matches modeKeys[i], so both arrays must keep the
     * same order and length.
     */
    val modeLabels = arrayOf("Bluetooth", "USB", "Wi\u2011Fi")
    /**
     * These are the stored values of device_mode. buildRows finds the position of the saved key
     * here and uses it to pick the label.
     */
    val modeKeys = arrayOf("BLUETOOTH", "USB", "WIFI")

    /**
     * The order of this list is the order of the rows that buildRows produces. Only items marked
     * required affect countRequired, countMissingRequired and allRequiredGranted.
     */
    val items = listOf(
        SetupItem(
            SetupItemType.MODE,
            "Способ подключения",
            "Как подключён модуль Hardware GPS",
            required = true
        ),
        SetupItem(
            SetupItemType.LOCATION,
            "Точное местоположение",
            "Разрешение читать местоположение",
            required = true
        ),
        SetupItem(
            SetupItemType.BLUETOOTH,
            "Устройства поблизости",
            "Поиск и подключение модуля",
            required = true
        ),
        SetupItem(
            SetupItemType.MOCK,
            "Источник координат",
            "Разрешить приложению передавать координаты системе",
            required = true
        ),
        SetupItem(
            SetupItemType.OVERLAY,
            "Показ поверх приложений",
            "Включение виджетов",
            required = false
        ),
        SetupItem(
            SetupItemType.INSTALL,
            "Обновление приложения OTA",
            "Обновление «по воздуху», с сервера. На части головных устройств недоступно",
            required = false
        ),
        SetupItem(
            SetupItemType.USB_AUTOCLICK,
            "Автоподтверждение USB",
            "Не спрашивать разрешение при каждом подключении",
            required = false
        )
    )

    val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * From API 31 the runtime connect and scan permissions are added to the older ones. The
     * BLUETOOTH row counts as done only when every entry returned here is granted.
     */
    fun bluetoothPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH
            )
        } else {
            arrayOf(
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH
            )
        }
    }

    /**
     * Builds one row per kept item. The saved mode is read once, and each permission or setting is
     * checked at call time, so the rows reflect the state at the moment of the call and must be
     * rebuilt after the user changes anything.
     */
    fun buildRows(context: Context): ArrayList<SetupRow> {
        // On API 24+ the selected mode is read from device-protected storage
        val prefs = if (Build.VERSION.SDK_INT >= 24) {
            context.createDeviceProtectedStorageContext()
                .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), 0)
        } else {
            context.getSharedPreferences(Logger.prefsName(context), 0)
        }
        // This is null when no mode was ever saved, and the MODE row then stays not done.
        val selectedMode = prefs.getString("device_mode", null)

        // The USB auto-confirm item is kept only when the saved mode is exactly USB. Every other
        // item always passes.
        val filteredItems = items.filter { item ->
            if (item.id != SetupItemType.USB_AUTOCLICK) return@filter true
            selectedMode == "USB"
        }

        return ArrayList(
            filteredItems.map { item ->
                when (item.id) {
                    SetupItemType.MODE -> {
                        // Example: a saved "WIFI" gives index 2, so the Wi‑Fi label is shown. An
                        // unknown saved string gives -1 and the not-selected text, but done is
                        // still true, because only null counts as missing.
                        val i = modeKeys.indexOfFirst { it == selectedMode }
                        SetupRow(
                            item = item,
                            done = selectedMode != null,
                            value = if (i >= 0) modeLabels[i] else "Не выбран"
                        )
                    }
                    SetupItemType.LOCATION -> {
                        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        // Either grant makes the row done. The note appears only when coarse is
                        // granted without fine.
                        val done = fine || coarse
                        SetupRow(
                            item = item,
                            done = done,
                            note = if (fine || !coarse) null else "Выдано приблизительное. Нажмите, чтобы разрешить точное"
                        )
                    }
                    SetupItemType.BLUETOOTH -> {
                        val done = bluetoothPermissions().all { p -> ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED }
                        SetupRow(item = item, done = done)
                    }
                    SetupItemType.MOCK -> {
                        SetupRow(item = item, done = MockLocationCheck.isSelectedOnDevice(context))
                    }
                    SetupItemType.OVERLAY -> {
                        // Below API 23 there is no runtime overlay check, so the item counts as
                        // granted.
                        val done = if (Build.VERSION.SDK_INT >= 23) {
                            Settings.canDrawOverlays(context)
                        } else true
                        SetupRow(item = item, done = done)
                    }
                    SetupItemType.INSTALL -> {
                        val done = if (Build.VERSION.SDK_INT >= 26) {
                            // Any throwable is treated as not allowed, so one failing check does
                            // not break building the whole list.
                            try {
                                context.packageManager.canRequestPackageInstalls()
                            } catch (_: Throwable) { false }
                        } else true
                        SetupRow(item = item, done = done)
                    }
                    SetupItemType.USB_AUTOCLICK -> {
                        // A failing preference read makes this optional row show as not done.
                        val done = try {
                            isAutoStartEnabled(context)
                        } catch (_: Throwable) { false }
                        SetupRow(item = item, done = done)
                    }
                }
            }
        )
    }

    /**
     * Counts the rows whose item is required. The empty check only cuts the loop short.
     */
    fun countRequired(rows: ArrayList<SetupRow>): Int {
        if (rows.isEmpty()) return 0
        var count = 0
        for (r in rows) {
            if (!r.item.required) continue
            count += 1
        }
        return count
    }


    /**
     * Counts required rows that are not done. With the current list this is at most four, because
     * only MODE, LOCATION, BLUETOOTH and MOCK are required.
     */
    fun countMissingRequired(rows: ArrayList<SetupRow>): Int {
        if (rows.isEmpty()) return 0
        var count = 0
        for (r in rows) {
            if (!r.item.required) continue
            if (!r.done) count += 1
        }
        return count
    }


    /**
     * Returns true for an empty list and stops at the first required row that is not done. The
     * result always equals countMissingRequired(rows) == 0.
     */
    fun allRequiredGranted(rows: ArrayList<SetupRow>): Boolean {
        if (rows.isEmpty()) return true
        for (r in rows) {
            if (!r.item.required) continue
            if (!r.done) return false
        }
        return true
    }

    /**
     * The completion steps run only while setup_first_run_pending is true, so a second call
     * returns false and writes nothing. The pending flag is cleared before the complete and
     * congrats flags are set.
     */
    fun markSetupComplete(context: Context): Boolean {
        val pending = getPrefBoolean(context, "setup_first_run_pending", false)
        if (!pending) return false
        putPrefBoolean(context, "setup_first_run_pending", false)
        putPrefBoolean(context, "setup_complete", true)
        putPrefBoolean(context, "post_setup_congrats_pending", true)
        // A failure while marking the hints as seen is swallowed, so the timestamp is still
        // recorded and true is returned.
        try { FeatureIntro.markSeen(context, FeatureIntro.hints) } catch (_: Throwable) {}
        recordInstallTimestamp(context)
        return true
    }

    /** Whether USB permission requests are confirmed automatically (DeviceHelper.setAutoStartFlag). */
    fun isAutoStartEnabled(context: Context): Boolean =
        DeviceHelper.getPrefBoolean(context, DeviceHelper.KEY_AUTO_START, false)

    /**
     * Stores the package's first install time, in epoch milliseconds, as a decimal string. Any
     * failure is ignored.
     */
    fun recordInstallTimestamp(context: Context) {
        try {
            val ts = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            putPrefString(context, "install_timestamp", ts.toString())
        } catch (_: Throwable) {}
    }

    /**
     * Each pair holds an item title and its help text. The titles match the four required
     * SetupItem entries, and the optional items have no help text.
     */
    val helpTexts = listOf(
        "Способ подключения" to "Обычно Bluetooth или USB (если у вас в комплекте есть USB-мост). Wi\u2011Fi режим только для старых моделей",
        "Точное местоположение" to "Без него приложение не сможет работать с координатами",
        "Устройства поблизости" to "Нужно, чтобы найти и подключить модуль Hardware GPS",
        "Источник координат" to "В настройках разработчика: приложение для фиктивных местоположений. Если пункта нет, выдаётся с компьютера",
    )
}
