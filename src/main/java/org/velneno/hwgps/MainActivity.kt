/*
 * Main screen of the app, and it also decides whether the user must go through setup first.
 * onCreate applies the stored night mode, then either wipes the preferences (fresh install) or
 * migrates them (any other launch). It sends the user to SetupActivity when the required setup
 * rows are not granted. Otherwise it builds a tabbed pager whose titles and page types come from
 * two parallel lists, then wires the footer progress, binds MainService, and either starts
 * recording or shows pending feature hints. Registrations come in pairs: the FirmwareUpdater
 * listener is added in onCreate and removed in onDestroy, and the system receiver is registered in
 * onStart and unregistered in onStop.
 */
package org.velneno.hwgps

import com.google.android.material.progressindicator.IndeterminateDrawable
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.buffer.CarInterfaceDetector
import app.buffer.ConnectionState
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.device.DiagnosticsManager
import kotlinx.coroutines.launch
import app.log.Logger
import app.gnss.GnssViewModel
import app.network2.NetworkState
import app.network2.PagerFragmentAdapter
import org.velneno.hwgps.service.MainService
import app.overlay.AppServiceConnection
import app.receiver.SystemEventReceiver
import app.settings.Actions
import app.settings.ProbeCoroutine
import app.settings.ObserverAdapter
import app.setup.ActivityCallback
import app.setup.BuildChannel
import app.setup.DeviceHelper
import app.setup.FeatureIntro
import app.setup.ProgressUpdateJob
import app.setup.SetupHelper
import app.setup.ToggleFlags
import app.setup.CollectUiStateLambda
import state.SettingsState
import app.strings.StringDecoder
import app.tracking.AppContextHolder
import app.tracking.DrModeGate
import app.tracking.FirmwareUpdater
import app.tracking.LocationTracker
import app.tracking.SpoofDetector
import app.sync.CompatUtils
import util.hasProgressLabel
import util.toProgressState
import java.util.UUID

class MainActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_INDEX = 0

        /** Shows the current update state in the footer; update listeners call it from any thread. */
        @JvmStatic
        fun applyPendingUpdate(activity: MainActivity) {
            // runOnUiThread runs the block at once when already on the UI thread, and otherwise
            // posts it, so callers on background threads never touch views directly.
            activity.runOnUiThread { activity.updateProgressDrawable() }
        }
    }

    /**
     * Created lazily and scoped to this activity, so the same instance survives configuration
     * changes; getViewModel returns this same object.
     */
    internal val viewModel: GnssViewModel by viewModels()
    /**
     * The same connection instance must be passed to bindService in onCreate and to unbindService
     * in onDestroy.
     */
    private val serviceConnection = AppServiceConnection(this, 1)
    internal val resumeState = ToggleFlags()
    internal val settingsState = SettingsState()
    /**
     * Restored from the saved bundle, then set to true further down in onCreate, and written back
     * in onSaveInstanceState.
     */
    private var hasSavedState = false
    private val listener = Actions(this, 1)
    /**
     * Assigned in onCreate only after the setup check passes, so reading it after an early setup
     * redirect would throw.
     */
    private lateinit var installId: String

    /**
     * Non-null exactly while a receiver is registered; onStart uses it to avoid registering twice.
     */
    private var receiver: SystemEventReceiver? = null
    internal lateinit var pagerAdapter: PagerFragmentAdapter
    var service: MainService? = null
    private var serviceBound = false
    /**
     * The three indicator views are looked up together on the first updateViewVisibility call and
     * cached here.
     */
    private var firstIndicatorView: View? = null
    private var secondIndicatorView: View? = null
    private var thirdIndicatorView: View? = null
    /**
     * The last (logEnabled, spoof logging, streaming) triple that was applied to the indicators;
     * it stays null until the first update, so that first update always sets visibility.
     */
    private var lastState: Triple<Boolean, Boolean, Boolean>? = null

    /**
     * Nothing in updateProgressDrawable happens while this is null.
     */
    var progressDrawable: IndeterminateDrawable<*>? = null

    private var isReady = false

    /**
     * Restored from the saved bundle and consumed, at most once, by resumePendingNavigation.
     */
    internal var pendingRefresh = false

    /** The receiver's subscription text from its last config, and whether its type was checked. */
    var deviceTypeString: String? = null
    var deviceTypeChecked = false


    override fun onCreate(savedInstanceState: Bundle?) {
        // The application context is stored, not the activity, so holding it does not keep this
        // activity alive.
        AppContextHolder.context = applicationContext
        // Apply the stored night mode before the UI is created.
        try {
            val key = StringDecoder.decode(-8854924265086532547L)
            var mode = StringDecoder.decode(-8854924329511041987L)
            // On API 24+ the setting lives in device-protected storage, which can be read before
            // the user unlocks the device; older versions use the default preferences file.
            val prefs = if (Build.VERSION.SDK_INT >= 24) {
                createDeviceProtectedStorageContext()
                    .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), Context.MODE_PRIVATE)
            } else {
                getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
            }
            // getString already returns the default when the key is absent; the elvis also covers
            // a stored null.
            mode = prefs.getString(key, mode) ?: mode
            // Two recognised values force night or day mode; any other value, including the
            // default, follows the system.
            if (mode == StringDecoder.decode(-8854924359575813059L)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else if (mode == StringDecoder.decode(-8854924381050649539L)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        } catch (_: Throwable) {
        }

        // A fresh install has equal install and update times and a stored install time that differs.
        val isFirstInstall = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val it = packageInfo.firstInstallTime
            val ut = packageInfo.lastUpdateTime
            // After any update, lastUpdateTime moves past firstInstallTime, so an updated app
            // takes the false branch and migrates instead. Example: installed at 1000 and updated
            // at 2000 gives false.
            if (it == ut) {
                val prefs = if (Build.VERSION.SDK_INT >= 24) {
                    createDeviceProtectedStorageContext()
                        .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), Context.MODE_PRIVATE)
                } else {
                    getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
                }
                val lastInstall = prefs.getString(StringDecoder.decode(-8854928787687095235L), null)
                val itStr = it.toString()
                // The value written below equals firstInstallTime, so this is true only on the
                // first launch of a given install; a reinstall gets a new firstInstallTime and
                // clears again.
                lastInstall != itStr
            } else false
        } catch (_: Throwable) { false }
        
        if (isFirstInstall) {
            // Clear stale preferences on first install to avoid carrying over old state.
            try { getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Throwable) {}
            try {
                // This second device-protected file is cleared only on API 24+, because older
                // versions have no such storage.
                if (Build.VERSION.SDK_INT >= 24) {
                    createDeviceProtectedStorageContext()
                        .getSharedPreferences(StringDecoder.decode(-8854928864996506563L), Context.MODE_PRIVATE)
                        .edit().clear().apply()
                }
            } catch (_: Throwable) {}
            // The install time is remembered where it is read above, so only the first launch
            // after an install clears.
            try {
                // On API below 24 this writes into the default file cleared just above; that clear
                // was already applied in memory, so it does not remove the new value.
                val prefs = if (Build.VERSION.SDK_INT >= 24) {
                    createDeviceProtectedStorageContext()
                        .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), Context.MODE_PRIVATE)
                } else {
                    getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
                }
                prefs.edit().putString(
                    StringDecoder.decode(-8854928787687095235L),
                    packageManager.getPackageInfo(packageName, 0).firstInstallTime.toString()
                ).apply()
            } catch (_: Throwable) {}
        } else {
            // Run migration without clearing on updates
            try { 
                // Runs on every non-fresh launch, but migratePreferences returns early once its
                // done marker is stored.
                migratePreferences() 
            } catch (_: Throwable) {}
        }
        
        // Forces the table to load early.
        SetupHelper.items.size
        DiagnosticsManager.init(this)
        // Night mode was set before this call, so the first inflation already uses it.
        super.onCreate(savedInstanceState)
        // Setup must be complete before the main UI is shown.
        val statuses = SetupHelper.buildRows(this)
        // Finishing inside onCreate skips onStart and goes straight to onDestroy, so nothing below
        // (content view, service binding, listeners) is set up.
        if (!SetupHelper.allRequiredGranted(statuses)) {
            startActivity(SetupActivity.createIntent(this, false))
            finish()
            return
        }
        setContentView(R.layout.main_activity)
        // Titles must line up index for index with pagerAdapter.itemTypes below: 5 pages in a
        // release build and 8 in a dev build. A length mismatch would break tabTitles[position] in
        // the mediator.
        val tabTitles = listOf(
            getString(R.string.main_activity_tab_1),
            getString(R.string.main_activity_tab_2),
            StringDecoder.decode(-8854924535669472195L)
        ).run {
            if (BuildChannel.DEV.isDevBuild) plus(StringDecoder.decode(-8854924578619145155L)) else this
        }.run {
            if (BuildChannel.DEV.isDevBuild) plus(getString(R.string.main_activity_gnss)).plus(getString(R.string.main_activity_tab_4)) else this
        }.plus(getString(R.string.main_activity_tab_7)).plus(getString(R.string.main_activity_favorites))
        getSystemService(ConnectivityManager::class.java)
        pagerAdapter = PagerFragmentAdapter(this, getViewModel())
        // Page order here sets both the tab positions and the DETAILS index that selectTab looks
        // up.
        pagerAdapter.itemTypes = buildList {
            add(NetworkState.MAIN)
            add(NetworkState.STATUS)
            add(NetworkState.DETAILS)
            if (BuildChannel.DEV.isDevBuild) add(NetworkState.DEBUG)
            if (BuildChannel.DEV.isDevBuild) { add(NetworkState.GNSS); add(NetworkState.LOG) }
            add(NetworkState.SETTINGS)
            add(NetworkState.FAVORITES)
        }
        pagerAdapter.notifyDataSetChanged()
        val viewPager =
            findViewById<ViewPager2>(R.id.viewPager)
        val tabLayout =
            findViewById<TabLayout>(R.id.tabLayout)
        viewPager.adapter = pagerAdapter
        // The mediator creates one tab per adapter page and calls this lambda with that page's
        // position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
        // resumePendingNavigation returns early unless isEnabled is true, so this must be set
        // before the call.
        resumeState.isEnabled = true
        resumePendingNavigation()
        // Keeps up to two pages on each side of the current one created, so switching to nearby
        // tabs does not rebuild them.
        viewPager.offscreenPageLimit = 2
        tabLayout.apply {
            // Posted, so it runs on the UI thread after the rest of onCreate has finished.
            post(ProbeCoroutine(9, this, this@MainActivity))
            // The selected tab's label is bold and the others are normal; reselecting a tab
            // changes nothing.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    styleTab(tab, true)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    styleTab(tab, false)
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }
        // Removed in onDestroy; update callbacks reach the footer through applyPendingUpdate.
        FirmwareUpdater.addListener(listener)
        // LiveData observers bound to this activity's lifecycle are removed automatically when it
        // is destroyed.
        getViewModel().locationLiveView.observe(this, ObserverAdapter(2, ActivityCallback(this, 0)))
        getViewModel().liveDataView.observe(this, ObserverAdapter(2, ActivityCallback(this, 1)))
        DiagnosticsManager.stats.observe(this, ObserverAdapter(2, ActivityCallback(this, 2)))
        // Sets the indicators and the keep-screen-on flag before any location or stats data
        // arrives.
        updateViewVisibility()

        // Bottom Progress Bar & Version Info
        val footer =
            findViewById<View>(R.id.bottom_bar_container)
        val tvVersion =
            footer.findViewById<TextView>(R.id.tv_version_info)
        val tvProgress =
            footer.findViewById<TextView>(R.id.tv_progress_label)
        val tvTransient =
            footer.findViewById<TextView>(R.id.tv_transient_error)
        val pb =
            footer.findViewById<LinearProgressIndicator>(R.id.main_progress_bar)
        val spacer =
            footer.findViewById<View>(R.id.view_progress_spacer)


        // Theme-aware progress colors and text sizes
        try {
            // Falls back to the indicator's current first colour when the theme gives no
            // colorPrimary.
            val base = CompatUtils.resolveColorOrDefault(this, R.attr.colorPrimary, pb.indicatorColor[0])
            pb.setIndicatorColor(base)
            // The track uses the same colour at alpha (255 * 0.2f).toInt() = 51 out of 255.
            pb.setTrackColor(ColorUtils.setAlphaComponent(base, (255 * 0.2f).toInt()))
        } catch (_: Throwable) {}
        
        try {
            // Assigning textSize uses sp units, so these sizes follow the user's font scale.
            val res = CompatUtils.getScreenDimensions(this)
            tvVersion.textSize = res.progressTitleSp
            tvProgress.textSize = res.progressTextSp
            tvTransient.textSize = res.progressTextSp
        } catch (_: Throwable) { }

        // Both collectors run in lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch {
            ProgressUpdateJob(footer, tvVersion, tvProgress, tvTransient, pb, spacer, this@MainActivity).collectProgress()
        }
        lifecycleScope.launch {
            CollectUiStateLambda(this@MainActivity).invoke(this)
        }
        
        val locationManager = getSystemService(LocationManager::class.java)
        // The comparison with true turns a null bundle (a fresh start) into false.
        hasSavedState = savedInstanceState?.getBoolean(StringDecoder.decode(-8854925356008225731L), false) == true
        pendingRefresh = savedInstanceState?.getBoolean(StringDecoder.decode(-8854925459087440835L), false) == true
        settingsState.isOpen = savedInstanceState?.getBoolean(StringDecoder.decode(-8854925592231427011L), false) == true
        savedInstanceState?.getBoolean(StringDecoder.decode(-8854925742555282371L), false)

        val sharedPreferences = getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
        // A fresh install clears this file earlier in onCreate, so it gets a new random id here;
        // otherwise the stored value is used.
        val id = sharedPreferences.getString(StringDecoder.decode(-8854929449112058819L), null)
        if (id == null) {
            installId = UUID.randomUUID().toString()
            sharedPreferences.edit {
                putString(
                    StringDecoder.decode(
                        -8854929522126502851L
                    ), installId
                )
            }
        } else {
            installId = id
        }

        // Its result, together with the stale flag below, chooses between auto-starting recording
        // and showing hints.
        val setupJustCompleted = SetupHelper.markSetupComplete(this)
        hasSavedState = true

        val source = DeviceHelper.getString(
            this,
            StringDecoder.decode(-8854925961598614467L),
            StringDecoder.decode(-8854926013138222019L)
        )
        // BIND_AUTO_CREATE starts the service if it is not running. serviceBound is set right
        // away, so onDestroy unbinds even if the connection never completed.
        bindService(
            Intent(
                this,
                MainService::class.java), serviceConnection, BIND_AUTO_CREATE
        )
        serviceBound = true

        val stale = DeviceHelper.getBoolean(
            this,
            StringDecoder.decode(
                -8854926034613058499L
            ), false
        )

        // Example: setupJustCompleted false, stale true and source "USB" gives true. A source
        // other than "BLUETOOTH" or "USB" always gives false.
        val startRecording = (setupJustCompleted || stale) &&
                (source == "BLUETOOTH" || source == "USB")

        // The stale flag is cleared once it has been read, so it affects only one launch.
        if (stale) DeviceHelper.putBoolean(this, StringDecoder.decode(-8854926154872142787L), false)
        if (startRecording) {
            // Runs once the first layout pass is done.
            window.decorView.post(ProbeCoroutine(10, this, source))
        } else if (!setupJustCompleted && !stale) {
            // Show the feature hints that were not seen yet and still apply.
            val detected = CarInterfaceDetector.resolveStatus(this)
            val defaultPrefs = getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
            val all = FeatureIntro.hints
            val seen = FeatureIntro.seenIds(this)
            // An UNKNOWN interface state counts as usable here, the same as OK.
            val interfaceUsable = detected == ConnectionState.OK || detected == ConnectionState.UNKNOWN
            // Pref keys the user has already stored in the default file; hints tied to those keys
            // are skipped.
            val userSetPrefs = all.mapNotNull { it.prefKey }.filter { defaultPrefs.contains(it) }.toSet()
            val drMode = DrModeGate.isActive(DeviceHelper.getString(this, "device_mode", null))
            // A hint passes only if it is unseen, needs no second screen unless the interface is
            // usable, has no stored pref key, and is not hidden unless DR mode is active. A hint
            // with a null prefKey passes the pref test, because the set holds no nulls.
            val pending = all.filter {
                !seen.contains(it.key) &&
                        (interfaceUsable || !it.twoScreens) &&
                        it.prefKey !in userSetPrefs &&
                        (drMode || !it.hide)
            }
            if (pending.isNotEmpty()) {
                try {
                    // A failure while showing hints is swallowed, so onCreate still reaches
                    // handleIntent.
                    FeatureIntro.show(this, ArrayList(pending))
                } catch (_: Throwable) {
                }
            }
        }

        // Handles the launch intent; intents delivered later arrive through onNewIntent.
        handleIntent(intent)
    }

    /**
     * The listener added in onCreate is removed here. The service is unbound whenever onCreate
     * bound it.
     */
    override fun onDestroy() {
        FirmwareUpdater.removeListener(listener)
        super.onDestroy()
        // When onCreate returned early for setup, onDestroy still runs but serviceBound is false,
        // so nothing is unbound.
        if (serviceBound) {
            // The flag is cleared before unbinding, so a second call does not unbind again.
            serviceBound = false
            unbindService(serviceConnection)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // getIntent() is not replaced here, so the new intent is passed to handleIntent directly.
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persist UI flags so the Activity can restore transient state on recreate.
        outState.putBoolean(StringDecoder.decode(-8854928955190819779L), hasSavedState)
        outState.putBoolean(StringDecoder.decode(-8854929058270034883L), pendingRefresh)
        outState.putBoolean(StringDecoder.decode(-8854929191414021059L), settingsState.isOpen)
        // Always written as true, whatever the current state.
        outState.putBoolean(StringDecoder.decode(-8854929341737876419L), true)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // onStop resets receiver to null, so each start registers exactly one receiver.
        if (receiver != null) return
        val systemEventReceiver = SystemEventReceiver(this, 8)
        receiver = systemEventReceiver
        // From API 33 a runtime receiver must say whether other apps may send to it.
        if (Build.VERSION.SDK_INT >= 33) {
            // The filter action must match the one used below for older versions, so the receiver
            // hears the same broadcasts on every API level.
            registerReceiver(systemEventReceiver, IntentFilter(StringDecoder.decode(-8854926356735605699L)), Context.RECEIVER_NOT_EXPORTED)
        } else
        registerReceiver(systemEventReceiver, IntentFilter(StringDecoder.decode(-8854926356735605699L)))
    }

    override fun onStop() {
        // runCatching absorbs the exception unregisterReceiver throws for a receiver that is not
        // registered.
        receiver?.let { runCatching { unregisterReceiver(it) } }
        receiver = null
        super.onStop()
    }

    /**
     * Reached on the UI thread through applyPendingUpdate, and reads the update state fresh on
     * each call.
     */
    fun updateProgressDrawable() {
        try {
            val drawable = progressDrawable
            if (drawable != null) {
                val status = FirmwareUpdater.getState()
                val label = pendingLabel
                // Hidden while no update runs and no label waits; shown again from its start.
                if (!status.toProgressState().isActive && !hasProgressLabel(label)) {
                    // The second argument restarts the drawable's animation when it becomes
                    // visible again.
                    drawable.setVisible(false, true)
                } else {
                    drawable.setVisible(true, true)
                }
            }
        } catch (_: Throwable) {
        }
    }

    // Depth-first search for the first TextView inside a view tree.
    fun findTextView(view: View): TextView? {
        if (view is TextView) {
            return view
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val child = view.getChildAt(index)
                val found = findTextView(child)
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    /**
     * Ignores a null tab or a tab view without a TextView. The text size is read from the screen
     * dimensions on every call, and any failure leaves the tab as it was.
     */
    fun styleTab(tab: TabLayout.Tab?, selected: Boolean) {
        if (tab != null) {
            try {
                val label = findTextView(tab.view)
                if (label != null) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, CompatUtils.getScreenDimensions(this).tabTextSp)
                    label.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
                }
            } catch (_: Throwable) {
            }
        }
    }

    fun migratePreferences() {
        // Copies settings between the default prefs and the device-protected prefs once.
        val migrated = StringDecoder.decode(-8854926545714166723L)
        // The done marker sits in device-protected storage on API 24+ and in the default file on
        // older versions.
        val migrationPrefs = if (Build.VERSION.SDK_INT >= 24) {
            createDeviceProtectedStorageContext()
                .getSharedPreferences(StringDecoder.decode(-8854518347727387587L), Context.MODE_PRIVATE)
        } else {
            getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
        }
        // Matches only the value written at the very end, so an interrupted run leaves the marker
        // unset and the next launch retries the whole copy.
        if (migrationPrefs.getString(migrated, null) == StringDecoder.decode(-8854926640203447235L)) {
            return
        }

        // The default file is the legacy side. On API below 24, backup is this same object, so
        // each pair of writes lands in one file.
        val encrypted = getSharedPreferences(Logger.prefsName(this), Context.MODE_PRIVATE)
        val backup = if (Build.VERSION.SDK_INT >= 24) {
            createDeviceProtectedStorageContext()
                .getSharedPreferences(StringDecoder.decode(-8854926665973251011L), Context.MODE_PRIVATE)
        } else {
            encrypted
        }
        // The active value is taken from the default file first, with the backup as fallback; the
        // last value is taken from the backup first, with the default file as fallback.
        var mainActiveAc: String? =
            encrypted.getString(StringDecoder.decode(-8854926717512858563L), null)
        if (mainActiveAc == null) mainActiveAc =
            backup.getString(StringDecoder.decode(-8854926777642400707L), null)
        val lastAcKey = StringDecoder.decode(-8854926837771942851L)
        val mainLastAc = backup.getString(lastAcKey, encrypted.getString(lastAcKey, null))
        // Migrate active_ac only when a legacy source value actually exists.
        if (!mainActiveAc.isNullOrEmpty() && (mainLastAc == null || mainLastAc.isEmpty())) {
            putStringBoth(
                backup,
                encrypted,
                StringDecoder.decode(
                    -8854926919376321475L
                ), mainActiveAc
            )
        }
        var mainActiveAe: String? =
            encrypted.getString(StringDecoder.decode(-8854927000980700099L), null)
        if (mainActiveAe == null) mainActiveAe =
            backup.getString(StringDecoder.decode(-8854927082585078723L), null)
        val lastAeKey = StringDecoder.decode(-8854927164189457347L)
        val mainLastAe = backup.getString(lastAeKey, encrypted.getString(lastAeKey, null))
        if (!mainActiveAe.isNullOrEmpty() && (mainLastAe == null || mainLastAe.isEmpty())) {
            putStringBoth(
                backup,
                encrypted,
                StringDecoder.decode(
                    -8854927267268672451L
                ), mainActiveAe
            )
        }

        val booleans = mapOf(
            StringDecoder.decode(-8854927370347887555L) to false,
            StringDecoder.decode(-8854927439067364291L) to false,
            StringDecoder.decode(-8854927516376775619L) to false,
            StringDecoder.decode(-8854927572211350467L) to false,
            StringDecoder.decode(-8854927623750958019L) to true
        )
        // For each key: only the legacy file has it, so its value is copied to both; neither has
        // it, so the default is written to both; the backup already has it, so nothing changes.
        // Example: a key absent everywhere with default true ends as true in both files.
        for ((k, def) in booleans) {
            val legacyHas = encrypted.contains(k)
            val backupHas = backup.contains(k)
            if (!backupHas && legacyHas) {
                val v = encrypted.getBoolean(k, def)
                backup.edit().putBoolean(k, v).apply()
                encrypted.edit().putBoolean(k, v).apply()
            } else if (!legacyHas && !backupHas) {
                backup.edit().putBoolean(k, def).apply()
                encrypted.edit().putBoolean(k, def).apply()
            }
        }

        // Migrate additional string prefs
        val strings = mapOf(
            StringDecoder.decode(-8854927692470434755L) to StringDecoder.decode(
                -8854927748305009603L
            ),
            StringDecoder.decode(
                -8854927752599976899L
            ) to StringDecoder.decode(-8854927817024486339L),
            StringDecoder.decode(-8854927847089257411L) to StringDecoder.decode(
                -8854927932988603331L
            ),
            StringDecoder.decode(
                -8854927945873505219L
            ) to StringDecoder.decode(-8854928048952720323L),
            StringDecoder.decode(
                -8854928053247687619L
            ) to StringDecoder.decode(-8854928121967164355L),
            StringDecoder.decode(
                -8854928126262131651L
            ) to StringDecoder.decode(-8854928225046379459L),
            StringDecoder.decode(
                -8854928229341346755L
            ) to StringDecoder.decode(-8854928358190365635L),
            StringDecoder.decode(
                -8854928366780300227L
            ) to StringDecoder.decode(-8854928448384678851L),
            StringDecoder.decode(
                -8854928478449449923L
            ) to StringDecoder.decode(-8854928564348795843L),
            StringDecoder.decode(
                -8854928572938730435L
            ) to StringDecoder.decode(-8854928654543109059L),
            StringDecoder.decode(
                -8854928663133043651L
            ) to StringDecoder.decode(-8854928757622324163L)
        )
        // Same three cases as the booleans. A stored null falls back to the key's default through
        // the elvis.
        for ((k, def) in strings) {
            val legacyHas = encrypted.contains(k)
            val backupHas = backup.contains(k)
            if (!backupHas && legacyHas) {
                val v = encrypted.getString(k, def) ?: def
                putStringBoth(backup, encrypted, k, v)
            } else if (!legacyHas && !backupHas && def != null) {
                putStringBoth(backup, encrypted, k, def)
            }
        }

        // Set migration version on both sides
        putStringBoth(backup, encrypted, migrated, StringDecoder.decode(-8854928761917291459L))
    }

    /**
     * Two separate asynchronous apply() calls; nothing makes the two files change together.
     */
    private fun putStringBoth(
        primary: SharedPreferences,
        secondary: SharedPreferences,
        key: String,
        value: String
    ) {
        primary.edit().putString(key, value).apply()
        secondary.edit().putString(key, value).apply()
    }

    /** Brings the indicators and the keep-screen-on flag up to date with a new fix or stats. */
    fun refreshUi() {
        updateViewVisibility()
    }

    fun updateViewVisibility() {
        try {
            val streaming = LocationTracker.isRunning2
            if (streaming) {
                // The keep-screen-on flag is set before the early return below, so it follows the
                // streaming state even when the indicators are unchanged.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            val current = Triple(
                LocationTracker.logEnabled,
                SpoofDetector.isLoggingActive,
                LocationTracker.isRunning2
            )
            // Triple compares by value, so an unchanged state skips all view work.
            if (current == lastState) return
            lastState = current

            // If the layout lacks these ids the views stay null, the lookup repeats on the next
            // change, and the safe calls below do nothing.
            if (firstIndicatorView == null) {
                firstIndicatorView = findViewById(R.id.recording_indicator)
                secondIndicatorView = findViewById(R.id.spoof_new_indicator)
                thirdIndicatorView = findViewById(R.id.streaming_indicator)
            }

            firstIndicatorView?.visibility = if (current.first) View.VISIBLE else View.GONE
            secondIndicatorView?.visibility = if (current.second) View.VISIBLE else View.GONE
            thirdIndicatorView?.visibility = if (current.third) View.VISIBLE else View.GONE
        } catch (_: Throwable) {
        }
    }

    private var pendingLabel: String? = null

    fun getViewModel(): GnssViewModel {
        return viewModel
    }

    fun handleIntent(intent: Intent?) {
        // Jumps to the first tab when the intent asks for it.
        if (intent?.getBooleanExtra(StringDecoder.decode(-8854926305195998147L), false) == true) {
            try {
                findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0)
            } catch (_: Throwable) { }
        }
    }

    /**
     * Navigates only when a refresh is pending and resumeState is both enabled and active. Both
     * flags are cleared before the tab change, so it happens at most once per request.
     */
    fun resumePendingNavigation() {
        if (!pendingRefresh) return
        if (!resumeState.isEnabled) return
        if (!resumeState.isActive) return
        resumeState.isActive = false
        pendingRefresh = false
        // A null label switches the page only and leaves selectedLabel unchanged.
        selectTab(null)
    }

    fun selectTab(label: String?) {
        try {
            val viewPager = findViewById<ViewPager2>(R.id.viewPager)
            // DETAILS is third in the page list of both builds, so index is 2 there as well and
            // the fallback position agrees with it.
            val index = pagerAdapter.itemTypes.indexOf(NetworkState.DETAILS)
            // Fall back to position 2 if the tab is not in the current build
            viewPager.setCurrentItem(if (index < 0) 2 else index)
            if (label != null) {
                getViewModel().selectedLabel.value = label
            }
        } catch (_: Throwable) {
        }
    }
}
