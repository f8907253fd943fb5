/*
 * Runs one receiver session at a time, chosen by the device-mode preference, and drives every
 * record it parses through one pipeline. The session posts records to fixLiveData, and
 * onDeviceEvent picks them up. Positions go through handleFix (accept or reject, EKF, yaw
 * calibration, dead reckoning, map matching) and come back through onFixOut. Link and sync events
 * arrive on statusFlow and feed uiStateFlow and serviceStates, and a module's identity also arms
 * the firmware check and the tracking reporter. onCreate wires the shared singletons and log sinks
 * before any start command; runStart brings up the jobs, and stopAll takes them down again.
 */
package org.velneno.hwgps.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.connection.ConnectionType
import app.device.model.BaseFix
import app.device.model.BluetoothCommand
import app.device.model.BtStateChanged
import app.device.model.CacheCleared
import app.device.model.CacheEvent
import app.device.model.CarEvent
import app.device.model.ConnectionState
import app.device.model.ConnectionState2
import app.device.DiagnosticsControl
import app.device.DiagnosticsManager
import app.device.model.DeviceConfigChanged
import app.device.model.DeviceConfiguration
import app.tracking.FirmwareUpdater
import app.tracking.StateCollectLambda
import app.tracking.TrackerReporter
import app.tracking.UpdateSource
import app.device.model.FrameBuffer
import app.device.model.ServiceUiState
import app.device.model.SyncStateChanged
import app.device.model.TrackedLocation
import app.gnss.FixMode
import app.log.Logger
import app.service.ServiceHost
import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.setup.InternetState
import app.sources.TrustState
import app.status.StatusUtils
import app.buffer.CarInterfaceDetector
import app.buffer.HeadingTracker
import app.phone.PhoneHubs
import app.tracking.AntennaTelemetry
import app.tracking.AppState
import app.tracking.FusionMonitor
import app.tracking.RouteTracker
import app.tracking.TrackRecord
import app.tracking.AppContextHolder
import app.tracking.CarSourceCheck
import app.tracking.ConnectionInfo
import app.tracking.DeadReckoningProvider
import app.tracking.DrEventLog
import app.tracking.FixEmitter
import app.tracking.GpsSessionBase
import app.tracking.InternetCheck
import app.tracking.LocationTracker
import app.tracking.PollingLoop2
import app.tracking.RetryScheduler
import app.tracking.ServiceBinder
import app.tracking.ServiceCallback
import app.tracking.ServiceStartTask
import app.tracking.ServiceState
import app.tracking.ServiceStateCollector
import app.tracking.SpoofDetector
import app.tracking.StartupTimeline
import app.tracking.TrackRecorder
import app.tracking.YandexRequestLoop
import app.tracking.shutdownServices
import app.turn.model.YawCalibrator
import app.usb.AssistTrace
import app.usb.BluetoothGpsConnection
import app.usb.NetworkTimeService
import app.usb.ParkSensorService
import app.usb.TimeSyncClient
import app.usb.UsbSerialMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.velneno.hwgps.R
import sensor.SensorTracker

/**
 * The core service: runs the receiver session of the source chosen in the settings, checks each
 * fix (anti-spoof rules), fuses it (EKF, dead reckoning, track) and puts the result out as
 * Android's GPS location (test provider) and in its flows.
 */
class MainService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the others. onDestroy cancels this
     * scope, which ends the statusFlow collector, loopJob, carCheckJob, trackerJob and the other
     * jobs launched here. sessionJob runs in the session's own scope, so stopSession cancels it by
     * hand.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set in onCreate from LocationTracker.instance; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tracker: LocationTracker
    /**
     * Set in onCreate; stopAll checks isInitialized before unregistering its sensors.
     */
    lateinit var sensorTracker: SensorTracker
    /** The fusion filter's owner, as ServiceCallback names it. */
    val fusionEngine: SensorTracker get() = sensorTracker
    lateinit var fixEmitter: FixEmitter
    /**
     * Every session created by createSession gets this same deadReckoning. Its fixListener is set
     * in onCreate to hand positions to fixEmitter.
     */
    val trackRecorder = TrackRecorder()
    val deadReckoning = DeadReckoningProvider()

    /** Everything the session parses (fixes, satellites, device values); the screens observe it. */
    val fixLiveData = MutableLiveData<BaseFix>()

    /** Device events and every position that goes out. */
    val eventFlow = MutableSharedFlow<BaseFix>(extraBufferCapacity = 64)
    /**
     * runStart moves this from STOPPED to STARTING to RUNNING, and stopAll sets it back to
     * STOPPED. runStart skips a plain start while it is RUNNING, and buildNotification picks its
     * text from this value.
     */
    val stateFlow = MutableStateFlow(ServiceState.STOPPED)
    /** Health of the receiver link. */
    val serviceStates = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Every writer copies the current value and replaces it, so fields set by other writers
     * survive each update.
     */
    val uiStateFlow = MutableStateFlow(ServiceUiState())
    /** Link and sync events of the session. */
    val statusFlow: ServiceHost = MutableSharedFlow(replay = 1, extraBufferCapacity = 64)

    /**
     * onStartCommand's start task and the scopes read this from other threads. stopSession clears
     * it before stopping the session, so sendCommand already sees no session during the stop.
     */
    @Volatile var session: GpsSessionBase? = null
    @Volatile var sourceType: ConnectionType? = null
    /** Drives the USB session. */
    var retryScheduler: RetryScheduler? = null
    private var sessionJob: Job? = null
    private var loopJob: Job? = null
    private var carCheckJob: Job? = null
    private var trackerJob: Job? = null

    /**
     * Only tested for non-zero here: onStatusEvent tells StatusUtils.mapBtState whether a fix has
     * ever been recorded.
     */
    @Volatile var lastFixMillis = 0L
    @Volatile var lastSizeMillis = 0L
    @Volatile var lastSize = 0
    @Volatile var lastDisplacement: String? = null
    /**
     * Null without a session. The identifier falls back from the session's screenName to the
     * source type's name, then to an empty string.
     */
    val connectionInfo: ConnectionInfo?
        get() = session?.let { ConnectionInfo(it.screenName() ?: sourceType?.name ?: "") }

    /**
     * Cached result of refreshInternetState; reused for up to 15 s unless a caller forces a new
     * check.
     */
    @Volatile var internetCheck: InternetCheck? = null
    @Volatile var internetCheckJob: Job? = null
    @Volatile var internetState: InternetState? = null

    /**
     * Kept in a field so onDestroy removes the same observer that onCreate registered.
     */
    private val eventObserver = Observer<BaseFix> { onDeviceEvent(it) }
    private val binder = ServiceBinder(this)

    override fun onCreate() {
        super.onCreate()
        // Set first, so companion readers such as currentDeviceId see this service while the rest
        // is wired.
        instance = this
        appContext = applicationContext
        // Keeps a context another component already stored; only fills it when it is empty.
        if (AppContextHolder.context == null) AppContextHolder.context = applicationContext
        tracker = LocationTracker.instance
        LocationTracker.serviceContext = applicationContext
        LocationTracker.steadyStateDetectedRate = applicationContext
        SpoofDetector.init(applicationContext)
        DiagnosticsManager.init(applicationContext)
        YawCalibrator.appContext = applicationContext
        sensorTracker = SensorTracker(applicationContext)
        // Created before deadReckoning's listener, which calls fixEmitter.emit on every
        // dead-reckoned position.
        fixEmitter = FixEmitter(this)
        deadReckoning.fixListener = { fixEmitter.emit(it) }
        DrEventLog.setSink { LocationTracker.appendLog(it) }
        StartupTimeline.timelineSink = { LocationTracker.appendLog(it) }
        AntennaTelemetry.sink = { LocationTracker.appendLog(it) }
        AssistTrace.sink = { LocationTracker.appendLog(it) }
        TimeSyncClient.sink = { LocationTracker.appendLog(it) }
        // observeForever has no lifecycle owner, so onDestroy must remove the observer itself.
        fixLiveData.observeForever(eventObserver)
        // statusFlow replays one event, so this collector also gets the last event emitted before
        // it subscribed.
        scope.launch { statusFlow.collect { onStatusEvent(it) } }
        scope.launch { with(ServiceStateCollector(this@MainService)) { collect() } }
        // Looks up the road direction at a point; the lookup gives null when RouteTracker finds no
        // road.
        LocationTracker.directionsLookup = { lat, lon ->
            RouteTracker.findRoadDirection(lat, lon)?.let { TrackRecord(it.name, it.latitude, it.longitude, it.distance, it.single, it.bearings) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes foreground first, on every start command, even when the permission check below
        // ignores the action.
        startForegroundCompat()
        // A sticky restart delivers a null intent, which is treated as ACTION_START and so resumes
        // the session.
        val action = intent?.action ?: ACTION_START
        val permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (permission) scope.launch { ServiceStartTask(this@MainService, action)() }
        else Logger.instance.warn("MainService: no location permission, %s ignored", action)
        // START_STICKY asks the system to recreate the service after it is killed; that restart is
        // the null-intent case handled above.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Runs stopAll before the scope is cancelled. stopAll's shutdownServices runs in its own
        // IO scope, so cancelling this scope does not stop it.
        stopAll()
        fixLiveData.removeObserver(eventObserver)
        scope.cancel()
        // Only clears the static reference when it still points here, so a newer instance is left
        // in place.
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun currentState(): ServiceState = stateFlow.value

    // ---- Sessions ----

    /** Starts the session of the source chosen in the settings, when one is chosen. */
    fun startSession() {
        // Returns without starting anything when no mode is stored. The stored text must equal an
        // enum constant's name exactly, for example "USB"; any other name also returns, and
        // nothing is logged.
        val name = DeviceHelper.getPrefString(this, PREF_DEVICE_MODE, null) ?: return
        val type = ConnectionType.entries.firstOrNull { it.name == name } ?: return
        val created = createSession(type)
        // createSession gives null for any ConnectionType other than the four listed there.
        if (created == null) {
            Logger.instance.warn("MainService: no session for %s", type)
            return
        }
        attachSession(created, type)
    }

    /** The receiver session for [type]. */
    fun createSession(type: ConnectionType): GpsSessionBase? = when (type) {
        ConnectionType.USB -> UsbSerialMonitor(this, fixLiveData, statusFlow, deadReckoning)
        ConnectionType.BLUETOOTH -> BluetoothGpsConnection(this, fixLiveData, statusFlow, deadReckoning)
        ConnectionType.WIFI -> ParkSensorService(fixLiveData, statusFlow, deadReckoning)
        ConnectionType.HTTP -> NetworkTimeService(fixLiveData, statusFlow, deadReckoning)
        else -> null
    }

    /**
     * Null whenever the current session is of another type, or there is no session.
     */
    val usbMonitor: UsbSerialMonitor? get() = session as? UsbSerialMonitor
    val bluetoothConnection: BluetoothGpsConnection? get() = session as? BluetoothGpsConnection

    /** Runs [created]: the USB session under the RetryScheduler, the others with a 1 s refresh loop. */
    fun attachSession(created: GpsSessionBase, type: ConnectionType) {
        session = created
        sourceType = type
        // The USB session is started and driven by RetryScheduler, so it gets no polling loop and
        // sessionJob stays null.
        if (type == ConnectionType.USB) {
            retryScheduler = RetryScheduler(type.name, created).also { it.start() }
        } else {
            created.start()
            // The poll runs in the session's own scope once a second. It ends when stopSession
            // sets active to false or cancels the job.
            sessionJob = created.scope.launch {
                while (isActive && created.active) {
                    created.onLocationDelayed()
                    delay(1000)
                }
            }
        }
    }

    fun stopSession() {
        val current = session ?: return
        session = null
        sessionJob?.cancel()
        sessionJob = null
        val scheduler = retryScheduler
        retryScheduler = null
        current.active = false
        // A failing stop is logged and not rethrown, so the scheduler shutdown and the
        // DISCONNECTED event below still happen.
        try {
            current.stop()
        } catch (e: Exception) {
            Logger.instance.warn(e, "MainService: session stop failed")
        }
        // The scheduler is stopped on a separate IO scope, off the main thread.
        if (scheduler != null) CoroutineScope(Dispatchers.IO).launch { scheduler.stop() }
        // onStatusEvent turns this into a disconnected link state and clears the shown
        // deviceConfig.
        statusFlow.tryEmit(BtStateChanged(ConnectionState2.DISCONNECTED))
    }

    fun stopAll() {
        stopSession()
        loopJob?.cancel()
        loopJob = null
        carCheckJob?.cancel()
        carCheckJob = null
        // Cancelled but not cleared. onModuleIdentity checks isActive, so a later identity starts
        // a new reporter.
        trackerJob?.cancel()
        if (::sensorTracker.isInitialized) sensorTracker.unregisterSensors()
        if (::fixEmitter.isInitialized) fixEmitter.release()
        LocationTracker.isRunning2 = false
        LocationTracker.isActive = false
        AppState.stopDiscovery()
        PhoneHubs.hub.stop()
        stateFlow.value = ServiceState.STOPPED
        // Runs in its own IO scope so it outlives the cancellation of scope in onDestroy.
        CoroutineScope(Dispatchers.IO).launch { shutdownServices(this@MainService) }
    }

    /** A command for the receiver; refused (callback false) without a session. */
    fun sendCommand(command: CarEvent) {
        val current = session
        // Without a session, only a BluetoothCommand hears back, through callback(false); any
        // other command is dropped without notice.
        if (current == null) {
            (command as? BluetoothCommand)?.callback?.invoke(false)
            return
        }
        current.sendCommand(command)
    }

    fun handleCarEvent(event: CarEvent) {
        sendCommand(event)
    }

    // ---- The fix path ----

    private fun onDeviceEvent(event: BaseFix) {
        // Every record first goes to the ServiceCallback of kind 0, then to the diagnostics cache
        // and LocationTracker, before the UI flags are set.
        ServiceCallback(this, 0).invoke(event)
        DiagnosticsControl.updateCache(event, event, DiagnosticsManager.serialNumber)
        LocationTracker.onDeviceEvent(event)
        uiStateFlow.value = uiStateFlow.value.copy(dataFresh = true, noData = false)
        // Non-position records go straight to eventFlow. A position reaches eventFlow only later,
        // through onFixOut, once FixEmitter puts it out.
        if (event is TrackedLocation) handleFix(event) else eventFlow.tryEmit(event)
    }

    /**
     * kind 3 accepts or rejects; an accepted valid fix goes through the EKF (kind 2, after the
     * predict step), the yaw calibration and dead reckoning, whose listener puts it out (kind 5).
     */
    fun handleFix(fix: TrackedLocation) {
        // The kind 3 callback returns the accept/reject verdict as a Boolean.
        // SpoofDetector.lastSpeedCheck is read after that call returns.
        val accepted = ServiceCallback(this, 3).invoke(fix) as Boolean
        val decision = SpoofDetector.lastSpeedCheck
        if (!accepted) {
            // The reject path passes the speed check's trust state, or null when there was no
            // check.
            LocationTracker.onRejectedFix(decision?.state)
            return
        }
        // A fix the receiver marks invalid carries no position.
        if (!fix.mock) return
        // The filter's predict step runs before the kind 2 callback applies this fix.
        sensorTracker.predict()
        ServiceCallback(this, 2).invoke(fix)
        YawCalibrator.onSample(
            fix.accuracy.toDouble(), fix.speed.toDouble(), fix.bearing.toDouble(),
            decision == null || decision.state == TrustState.TRUSTED
        )
        ServiceCallback(this, 5).invoke(fix)
        // Map matching: a fix snapped to the road becomes the DR anchor.
        val turnRate = HeadingTracker.computeSteerError()
        val odometer = if (CarInterfaceDetector.available) HeadingTracker.sessionDistance else Double.NaN
        // Runs in the background, so handleFix returns before matching ends, and a snapped result
        // can arrive after later fixes.
        scope.launch(Dispatchers.IO) {
            val snapped = RouteTracker.processFix(
                latitude = fix.latitude, longitude = fix.longitude, bearing = fix.bearing, turnRate = turnRate,
                now = System.currentTimeMillis(), accuracy = fix.accuracy, minWindow = 3, odometer = odometer
            )
            if (snapped != null) LocationTracker.onMatchedFix(snapped)
        }
    }

    /** Called by FixEmitter for every position that went out. */
    fun onFixOut(fix: TrackedLocation) {
        eventFlow.tryEmit(fix)
        uiStateFlow.value = uiStateFlow.value.copy(
            fixState = if (fix.source == FixMode.DR) "dr" else "fixed",
            dataFresh = true,
            noData = false,
            noFixStartGrace = false
        )
    }

    fun onDisplacementReceived(text: String) {
        lastDisplacement = text
        LocationTracker.writeLog("DISP", text)
    }

    private fun onStatusEvent(event: CacheEvent) {
        // The serial and module identity are handled before the UI update, so the firmware check
        // sees every config event.
        if (event is DeviceConfigChanged) {
            DiagnosticsManager.setSerial(event.config.serialNumber)
            onModuleIdentity(event.config)
        }
        DiagnosticsControl.onStateChanged(event)
        val ui = uiStateFlow.value
        uiStateFlow.value = when (event) {
            is BtStateChanged -> {
                // The link health also goes to serviceStates. A disconnect also drops the shown
                // device config.
                val health = StatusUtils.mapBtState(event.btState, lastFixMillis != 0L)
                serviceStates.value = health
                ui.copy(btState = event.btState, moduleLinkHealth = health,
                    deviceConfig = if (event.btState == ConnectionState2.DISCONNECTED) null else ui.deviceConfig)
            }
            is DeviceConfigChanged -> ui.copy(deviceConfig = event.config)
            is SyncStateChanged -> ui.copy(deviceSyncState = event.syncState)
            // These two events are matched by equality, so both must be single objects.
            CacheCleared, FrameBuffer -> ui.copy(deviceConfig = null)
            else -> ui
        }
    }

    /** Arms the update check once the module's serial and firmware are known; confirms an install. */
    private fun onModuleIdentity(info: DeviceConfiguration) {
        // Needs both the serial number and the firmware version; without either, nothing is armed.
        if (info.serialNumber == null || info.fwVersion == null) return
        // True when no info is cached or the serial changed. The automatic update check then runs
        // once per newly seen module, and a repeated config from the same module only refreshes
        // the cache.
        val first = FirmwareUpdater.cachedInfo?.serialNumber != info.serialNumber
        FirmwareUpdater.appContext = applicationContext
        FirmwareUpdater.internetState = internetState
        FirmwareUpdater.cachedInfo = info
        FirmwareUpdater.onDeviceInfoReceived(info)
        if (first) FirmwareUpdater.startUpdate(applicationContext, info, UpdateSource.AUTO)
        // The positions go to the tracking server the user entered (the key ResolveAddressJob reads).
        val trackingUrl = DeviceHelper.getPrefString(this, StringDecoder.decode(-8854972373015215043L), null)
        // Starts at most one reporter at a time, and only with a non-blank URL. serialNumber is
        // non-null here because of the early return above.
        if (!trackingUrl.isNullOrBlank() && trackerJob?.isActive != true) {
            trackerJob = scope.launch(block = StateCollectLambda(TrackerReporter(eventFlow, trackingUrl, info.serialNumber!!)))
        }
    }

    // ---- Foreground notification ----

    private fun buildNotification(state: ServiceState): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only when it does not exist yet, and with low importance.
        if (manager?.getNotificationChannel(CHANNEL_ID) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Covers all three service states, so every state has its own text.
        val text = when (state) {
            ServiceState.STARTING -> R.string.service_state_starting
            ServiceState.RUNNING -> R.string.service_state_running
            ServiceState.STOPPED -> R.string.service_state_stopped
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.service_notification_title))
            .setContentText(getString(text))
            .setOngoing(true)
            .build()
    }

    private fun startForegroundCompat() {
        val notification = buildNotification(stateFlow.value)
        try {
            // From Android Q on, the location service type is passed along with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: SecurityException) {
            // A location service may not go foreground before the location permission is granted.
            Logger.instance.warn(e, "MainService: startForeground refused")
        }
    }

    fun updateNotification(state: ServiceState) {
        // The same notification ID replaces the ongoing notification instead of adding a new one.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(state))
    }

    companion object {
        const val ACTION_START = "org.velneno.hwgps.action.START"
        const val ACTION_STOP = "org.velneno.hwgps.action.STOP"
        const val ACTION_RESTART = "org.velneno.hwgps.action.RESTART"
        const val PREF_DEVICE_MODE = "device_mode"
        private const val CHANNEL_ID = "hwgps_service"
        private const val NOTIFICATION_ID = 1

        @JvmStatic
        @Volatile
        var instance: MainService? = null

        @JvmStatic
        @Volatile
        var appContext: Context? = null

        /** Counts sensor-flag changes from the scan callbacks. */
        @JvmStatic
        @Volatile
        var sensorFlags = 0

        /** Wall-clock time of the last position shown, or of the last link-up. */
        @JvmStatic
        @Volatile
        var lastFixTime = 0L

        /** Name of the connected receiver, empty without one. */
        val currentDeviceId: String
            get() = instance?.connectionInfo?.identifier ?: ""

        /** Runs [action]; onStartCommand checks the location permission first, so the tasks pass it as granted. */
        suspend fun handleAction(service: MainService, action: String, hasLocationPermission: Boolean) {
            // STOP stops everything and ends the service. RESTART stops everything and starts
            // again, skipping the running check. Any other action, START included, is a plain
            // start, which does nothing while the service is RUNNING.
            when (action) {
                ACTION_STOP -> {
                    service.stopAll()
                    service.stopSelf()
                }
                ACTION_RESTART -> {
                    service.stopAll()
                    runStart(service, action, true)
                }
                else -> runStart(service, action, false)
            }
        }

        /** Starts the session, the 1 s loop, the car-source check and the internet check. */
        suspend fun runStart(service: MainService, action: String?, restart: Boolean) {
            if (service.stateFlow.value == ServiceState.RUNNING && !restart) return
            Logger.instance.info("MainService: start (%s)", action ?: "-")
            // STARTING is set before the session and jobs launch, and RUNNING only after all of
            // them are launched.
            service.stateFlow.value = ServiceState.STARTING
            LocationTracker.isRunning2 = true
            LocationTracker.isActive = true
            service.startSession()
            // Launched in the service scope and cancelled by stopAll.
            service.loopJob = service.scope.launch { PollingLoop2(service).run(this) }
            // Only runs when the switch is on. The job is not kept in a field, so it ends only
            // with the scope or by itself.
            if (LocationTracker.isSwitchEnabled()) service.scope.launch(Dispatchers.IO) { YandexRequestLoop().invoke() }
            // stopAll clears carCheckJob, so a restart launches the check again, while a second
            // start without a stop does not.
            if (service.carCheckJob == null) {
                service.carCheckJob = service.scope.launch(Dispatchers.Default) { CarSourceCheck(service).runCheck() }
            }
            FusionMonitor.start(service, service.scope)
            AppState.startDiscovery(service, service.scope)
            PhoneHubs.hub.start(service, service.scope)
            service.stateFlow.value = ServiceState.RUNNING
            // Not forced, so a check from less than 15 s ago is reused.
            refreshInternetState(service, action ?: ACTION_START, false)
        }

        /**
         * Null when no service instance exists.
         */
        suspend fun connectionState(reason: String): InternetState? =
            instance?.let { refreshInternetState(it, reason, false)?.state }

        /** Internet state from the active network: validated, limited or none; cached for 15 s. */
        suspend fun refreshInternetState(service: MainService, reason: String, force: Boolean): InternetCheck? {
            val cached = service.internetCheck
            val now = System.currentTimeMillis()
            // Example: after a check at t=0, calls at t=10 000 or t=15 000 return the cached
            // check, and a call at t=15 001 checks again. force always checks.
            if (!force && cached != null && now - cached.checkedAt <= 15_000L) return cached
            val state = withContext(Dispatchers.IO) {
                try {
                    val cm = service.getSystemService(ConnectivityManager::class.java)
                    val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    when {
                        caps == null -> InternetState.NONE
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> InternetState.CONNECTED
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> InternetState.LIMITED
                        else -> InternetState.NONE
                    }
                } catch (e: Exception) {
                    Logger.instance.warn(e, "MainService: internet check failed (%s)", reason)
                    InternetState.UNKNOWN
                }
            }
            // The timestamp is taken after the IO work, so the 15 s window starts when the check
            // ends.
            val check = InternetCheck(state, System.currentTimeMillis())
            service.internetCheck = check
            service.internetState = state
            // Also published to the global InternetState.current and to the UI state, so all
            // readers see the same value.
            InternetState.current = state
            service.uiStateFlow.value = service.uiStateFlow.value.copy(internetState = state)
            return check
        }
    }
}
