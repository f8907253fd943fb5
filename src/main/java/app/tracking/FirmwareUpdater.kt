/*
 * Tracks whether newer app and device firmware versions exist, and how far an install has got, in
 * one `UpdatesSnapshot` guarded by `lock`. `startUpdate` queries the server on `ioScope`, stores
 * both results and arms the next automatic check, so checks repeat on their own once `appContext`
 * and `internetState` are set. `installFirmware` downloads an image and hands it to the caller's
 * command sink, retrying failed transfers. After a successful transfer, `onNewVersionFound`
 * records the expected code and device key, and `onDeviceInfoReceived` confirms the install when
 * the device later reports them. Every state change goes through `updateState`, which replaces the
 * snapshot and notifies listeners on the main thread.
 */
package app.tracking

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.device.model.DeviceConfiguration
import app.keys.DeviceKeys
import app.network.ApiProvider
import app.settings.ToastTask
import app.setup.DeviceHelper
import app.setup.InternetState
import app.setup.BuildChannel
import app.strings.StringDecoder
import app.usb.NetworkTimeSource
import app.debuglog.Utils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.velneno.hwgps.model.DeviceHttpRequest
import org.velneno.hwgps.model.DeviceHttpResponse
import org.velneno.hwgps.model.ReleaseNoteItem
import org.velneno.hwgps.model.Version
import org.velneno.hwgps.network.ServerApi
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * Centralized firmware and app update manager.
 * Runs checks on a dedicated IO scope and notifies listeners on the Main thread.
 */
object FirmwareUpdater {
	
	// --- Configuration ---
	private const val CHECK_INTERVAL_BASE_MS = 21_600_000L // 6 hours
	/**
	 * Used when offline, or when a result is still missing or failed; the base interval applies
	 * only once both results are known.
	 */
	private const val RETRY_INTERVAL_FAST_MS = 600_000L // 10 minutes
	/**
	 * After a confirmed install, `CompletedEvent` stays in the snapshot this long before the
	 * reminder job replaces it with `NoOpEvent`.
	 */
	private const val UI_UPDATE_DELAY_MS = 4000L // How long the completed install stays visible
	
	/**
	 * `SupervisorJob` keeps one failing check or install coroutine from cancelling the scope or
	 * its other children.
	 */
	val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	/** The settings' name of [ioScope]. */
	val scope: CoroutineScope get() = ioScope
	// Listener callbacks run on the main thread.
	private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	
	/**
	 * The initial snapshot has app Idle, firmware Unknown, both execution events `NoOpEvent` and
	 * the five remaining fields null, in positional order. Writers copy it under `lock` and then
	 * pass the copy to `updateState`.
	 */
	@Volatile
	internal var state = UpdatesSnapshot(
		UpdateResult.Idle,
		UpdateResult.Unknown,
		Event.NoOpEvent,
		Event.NoOpEvent,
		null,
		null,
		null,
		null,
		null
	)
	
	// --- Scheduling ---
	internal val lock = Object()
	
	/**
	 * `scheduleNextCheck` returns without scheduling while `appContext` or `internetState` is
	 * null. `cachedInfo` is read again when a scheduled check fires, not when it is armed.
	 */
	var appContext: Context? = null
	var internetState: InternetState? = null
	var cachedInfo: DeviceConfiguration? = null
	
	@Volatile
	private var checkJob: Job? = null
	
	@Volatile
	private var reminderJob: Job? = null
	
	/**
	 * Set by `onNewVersionFound` and cleared only when `onDeviceInfoReceived` confirms the
	 * install.
	 */
	private var pendingVersionCode: Int? = null
	private var pendingHash: String? = null
	
	@Volatile
	private var pendingJob: Job? = null
	
	/**
	 * Set after a successful transfer. While it is set, the next firmware `ErrorEvent` reports the
	 * device as up to date and clears it.
	 */
	private var errorShown = false
	/**
	 * Holds the end of the completed-install hold. `clearPendingCheck` resets it to 0.
	 */
	internal var nextCheckTime = 0L
	
	private val listeners = mutableListOf<Listener>()
	
	@Volatile
	var updateRunning = false
	
	@Volatile
	var timerJob: Job? = null
	/** The settings' name of [timerJob]: the running update, null when idle. */
	val updateJob: Job? get() = timerJob
	var storedToken: String? = null
	
	// --- API ---
	
	fun getState(): UpdatesSnapshot {
		synchronized(lock) {
			return state
		}
	}
	
	fun addListener(listener: Listener) {
		synchronized(lock) {
			listeners += listener
		}
		// Deliver current state immediately
		val currentState = getState()
		// Unlike `notifyListeners`, this first sample is delivered on the caller's thread before
		// `addListener` returns.
		listener.onSample(currentState)
	}
	
	fun removeListener(listener: Listener) {
		synchronized(lock) {
			listeners -= listener
		}
	}
	
	/**
	 * Stores the new state, notifies listeners and optionally schedules the next check.
	 */
	internal fun updateState(newState: UpdatesSnapshot, rescheduleNext: Boolean) {
		synchronized(lock) {
			state = newState
		}
		
		// Listeners are notified before the next check is scheduled. Both happen outside `lock`.
		notifyListeners(newState)
		
		if (rescheduleNext) {
			scheduleNextCheck()
		}
	}
	
	/**
	 * Notifies a snapshot of the listeners on the Main thread.
	 */
	private fun notifyListeners(newState: UpdatesSnapshot) {
		val snapshot: List<Listener>
		synchronized(lock) {
			// The list is copied under `lock`, so callbacks run without holding it and may add or
			// remove listeners during dispatch.
			snapshot = listeners.toList()
		}
		
		val targetApp = (newState.appVersionResult as? UpdateResult.Available)?.version
		val targetFirmware = (newState.deviceVersionResult as? UpdateResult.Available)?.version
		uiScope.launch {
			// `onReleaseNotes` is called once per listener only when at least one result is
			// `Available`. Either argument may still be null.
			val showNotes = snapshot.isNotEmpty()
			val notesApp = if (showNotes) targetApp else null
			val notesFirmware = if (showNotes) targetFirmware else null
			
			for (l in snapshot) {
				l.onSample(newState)
				if (notesApp != null || notesFirmware != null) {
					l.onReleaseNotes(targetApp, targetFirmware)
				}
			}
		}
	}
	
	fun clearPendingCheck() {
		// Cancels only the completed-install reminder. The automatic check in `checkJob` is left
		// running.
		reminderJob?.cancel(null)
		reminderJob = null
		synchronized(lock) {
			nextCheckTime = 0L
		}
	}
	
	fun getTargetFirmware(): Version? {
		return (getState().deviceVersionResult as? UpdateResult.Available)?.version
	}
	
	private fun scheduleNextCheck() {
		val ctx = synchronized(lock) { appContext } ?: return
		val state = synchronized(lock) { internetState } ?: return
		val info = synchronized(lock) { cachedInfo }
		
		val isInfoValid = isInfoValid(info)
		
		val currentState = getState()
		
		// Example: offline with last attempt at T, the check fires at T+600,000. If connected with
		// app UpToDate, valid info and firmware Available, it fires at lastCheck+21,600,000. With
		// valid info but firmware Unknown or Error, it retries at lastAttempt+600,000. If info is
		// invalid, the firmware result is ignored.
		val targetCheckTime = if (state != InternetState.CONNECTED && state != InternetState.CONNECTED_LIMITED) {
			// Not connected: fast retry
			(currentState.lastAttemptTimestamp ?: System.currentTimeMillis()) + RETRY_INTERVAL_FAST_MS
		} else {
			val app = currentState.appVersionResult
			val fw = currentState.deviceVersionResult
			
			if (app != UpdateResult.Idle && app !is UpdateResult.Error &&
				(!isInfoValid || fw != UpdateResult.Idle && fw != UpdateResult.Unknown && fw !is UpdateResult.Error)
			) {
				// All results known: normal 6h schedule
				(currentState.lastCheckTimestamp
					?: currentState.lastAttemptTimestamp
					?: System.currentTimeMillis()) + CHECK_INTERVAL_BASE_MS
			} else {
				// Something is still missing or failed: short 10min retry
				(currentState.lastAttemptTimestamp ?: System.currentTimeMillis()) + RETRY_INTERVAL_FAST_MS
			}
		}
		
		// A target already in the past gives delay 0, so the check starts at once.
		val delayMs = (targetCheckTime - System.currentTimeMillis()).coerceAtLeast(0L)
		
		// At most one automatic check is pending; each reschedule replaces the previous one.
		checkJob?.cancel(null)
		checkJob = ioScope.launch {
			delay(delayMs)
			startUpdate(ctx, synchronized(lock) { cachedInfo }, UpdateSource.AUTO)
		}
	}
	
	fun startUpdate(
		context: Context,
		info: DeviceConfiguration?,
		source: UpdateSource
	) {
		// The coroutine keeps only the application context, not a possibly shorter-lived caller
		// context.
		val appContext = context.applicationContext
		
		ioScope.launch {
			// The same app version code is sent as the app query's version and as the firmware
			// query's `expectedUploaderId`.
			val versionCode = getVersionCode(appContext)
			val appResult = queryAppUpdate(appContext, versionCode)
			// Without device info, firmware is reported Unknown and no firmware request is made.
			val deviceResult = if (info != null) fetchFirmwareInfo(info, versionCode) else UpdateResult.Unknown
			val now = System.currentTimeMillis()
			// Both timestamps are set to now even when either query failed. The copy starts from
			// the current snapshot, so its execution events are kept.
			val newState = synchronized(lock) {
				state.copy(
					appVersionResult = appResult,
					deviceVersionResult = deviceResult,
					lastAttemptTimestamp = now,
					lastCheckTimestamp = now
				)
			}
			// Rescheduling after every completed check is what makes the checks periodic.
			updateState(newState, rescheduleNext = true)
		}
	}
	
	fun onNewVersionFound(version: Version?) {
		clearPendingCheck()
		
		synchronized(lock) {
			pendingVersionCode = version?.code
			// Records the device key before the install; confirmation later requires a different
			// key.
			pendingHash = DeviceKeys.formatDeviceKey(cachedInfo)
		}
		pendingJob?.cancel(null)
		
		val readyState = synchronized(lock) {
			// Marks the firmware as waiting for the device to come back with the new version.
			state.copy(deviceExecutionState = Event.WaitingState)
		}
		
		updateState(readyState, false)
		// The flag is set on `ioScope`, after the waiting state has already been published.
		pendingJob = ioScope.launch {
			// Marks that an install just finished and is waiting for the device to confirm it
			synchronized(lock) { errorShown = true }
		}
	}
	
	/**
	 * Called with fresh device info; confirms a pending firmware install once the
	 * device reports the expected version.
	 */
	fun onDeviceInfoReceived(info: DeviceConfiguration?) {
		if (info == null) return
		val firmware = info.firmwareVersion ?: return
		val code = firmware.code
		val key = DeviceKeys.formatDeviceKey(info)
		val confirmed: Boolean
		synchronized(lock) {
			val expectedCode = pendingVersionCode
			val expectedKey = pendingHash
			// Example: pending code 120 and the device reports 121 with a key different from the
			// recorded one, so it is confirmed. Code 120 with the unchanged key, or a null key, is
			// not confirmed.
			if (expectedCode != null && code >= expectedCode && key != null && key != expectedKey) {
				pendingJob?.cancel(null)
				pendingVersionCode = null
				pendingHash = null
				errorShown = false
				confirmed = true
			} else {
				confirmed = false
			}
		}
		if (!confirmed) return
		
		val holdUntil = System.currentTimeMillis() + UI_UPDATE_DELAY_MS
		synchronized(lock) {
			nextCheckTime = holdUntil
		}
		val newState = synchronized(lock) {
			state.copy(
				deviceVersionResult = UpdateResult.UpToDate,
				deviceExecutionState = Event.CompletedEvent
			)
		}
		// No reschedule here; the check loop keeps its existing timing.
		updateState(newState, false)
		reminderJob?.cancel(null)
		reminderJob = ioScope.launch {
			// `nextCheckTime` is read at run time. The firmware `NoOpEvent` sent afterwards also
			// clears the hold through `clearPendingCheck`.
			val waitMs = synchronized(lock) { nextCheckTime } - System.currentTimeMillis()
			delay(waitMs.coerceAtLeast(0L))
			dispatchEvent(Category.FIRMWARE, Event.NoOpEvent)
		}
	}
	
	/**
	 * Asks the server whether a newer app version than [versionCode] is available.
	 */
	private suspend fun queryAppUpdate(
		context: Context,
		versionCode: Int?
	): UpdateResult {
		// Without a version code, this returns an error and makes no request.
		if (versionCode == null) {
			return UpdateResult.Error(ErrorReason.CONTEXT_UNAVAILABLE)
		}
		return try {
			val optionalFields = listOf(StringDecoder.decode(-8854916551325268931L))
			val request = DeviceHttpRequest(
				StringDecoder.decode(-8854916602864876483L),
				null,
				null,
				versionCode,
				null,
				null,
				null,
				optionalFields
			)
			val api: ServerApi = ApiProvider.getServerApi()
			val response = api.checkForUpdate(request)
			// Any exception from the call or from `handleDeviceResponse` lands in the catch block
			// and is mapped by `classifyError`.
			val body: DeviceHttpResponse = DeviceHelper.handleDeviceResponse(response, request.serial)
			NetworkTimeSource.setBaseline(body.time)
			
			val fwVersion = body.fwVersion
			// The server's `fwVersion` field is compared with the app's own version code.
			// `Available` pairs the installed app version with the remote version, whose name goes
			// through `formatVersionName`.
			if (fwVersion != null && fwVersion.code > versionCode) {
				val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
					?: StringDecoder.decode(-8854916607159843779L)
				UpdateResult.Available(
					Version(versionName, versionCode, StringDecoder.decode(-8854916611454811075L), emptyList()),
					fwVersion.copy(version = formatVersionName(fwVersion.version))
				)
			} else {
				UpdateResult.UpToDate
			}
		} catch (e: Exception) {
			Log.e(
				StringDecoder.decode(-8854916615749778371L),
				Utils.appendDecodedAndError(-8854916675879320515L, StringBuilder(), e),
				e
			)
			UpdateResult.Error(classifyError(e))
		}
	}
	
	/**
	 * Asks the server whether newer firmware than the device's current version is available.
	 */
	private suspend fun fetchFirmwareInfo(info: DeviceConfiguration, expectedUploaderId: Int?): UpdateResult {
		// A device that reports no firmware version yields Unknown without a request.
		val currentVersion =
			info.firmwareVersion ?: return UpdateResult.Unknown
		return try {
			val request = DeviceHttpRequest(
				StringDecoder.decode(-8854916963642129347L),
				info.serialNumber,
				currentVersion.code,
				expectedUploaderId,
				info.reboots,
				info.subscriptionEnd,
				info.lastSuccessfulConnectionEnd,
				listOf(StringDecoder.decode(-8854916967937096643L))
			)
			val api: ServerApi = ApiProvider.getServerApi()
			val response = api.checkForUpdate(request)
			val data: DeviceHttpResponse = DeviceHelper.handleDeviceResponse(response, request.serial)
			NetworkTimeSource.setBaseline(data.time)
			
			val remote = data.fwVersion
			// Example: current 120 and remote 120 gives UpToDate; remote 121 gives
			// Available(current, remote).
			if (remote == null || remote.code <= currentVersion.code) {
				UpdateResult.UpToDate
			} else {
				UpdateResult.Available(currentVersion, remote)
			}
		} catch (e: Exception) {
			Log.e(
				StringDecoder.decode(-8854917006591802307L),
				Utils.appendDecodedAndError(-8854917066721344451L, StringBuilder(), e),
				e
			)
			UpdateResult.Error(classifyError(e))
		}
	}
	
	/**
	 * Downloads the firmware image and sends it to the device, retrying the transfer up to three times.
	 */
	suspend fun installFirmware(
		context: Context,
		version: Version,
		info: DeviceConfiguration?,
		reconnect: Boolean,
		sendCommand: (BluetoothCommand) -> Unit
	) {
		// Toasts are posted to the main looper, because this suspend function may run on any
		// dispatcher.
		val handler = Handler(Looper.getMainLooper())
		try {
			dispatchEvent(Category.FIRMWARE, Event.DownloadEvent(null))
			val url = FirmwareDownloads.getDownloadUrl(context, version.filename)
			val file = File(context.cacheDir, StringDecoder.decode(-8854915091036388291L))
			// The blocking stream copy runs on the IO dispatcher. The cache file is overwritten on
			// each install.
			withContext(Dispatchers.IO) {
				URL(url).openStream().use { input ->
					file.outputStream().use { output -> input.copyTo(output) }
				}
			}
			val bytes = file.readBytes()
			var attempt = 1
			while (true) {
				dispatchEvent(Category.FIRMWARE, Event.TransferEvent(null))
				// Each attempt gets a fresh deferred, and the command's callback completes it with
				// the transfer result.
				val done = CompletableDeferred<Boolean>()
				val command = BluetoothCommand(
					bytes,
					CommandType2.OTA_REQUEST,
					CommandType2.OTA_DONE,
					true
				) { success -> done.complete(success) }
				sendCommand(command)
				// Wait up to 3 minutes for the device to report the end of the transfer
				val success = withTimeoutOrNull(180_000L) { done.await() } ?: false
				if (success) {
					// Publishes the waiting state and records the expected version before the
					// results are refreshed.
					onNewVersionFound(version)
					handler.post(ToastTask(context, StringDecoder.decode(-8854915146870963139L), false))
					if (reconnect) {
						runCatching { startUpdate(context, info, UpdateSource.MANUAL) }
					} else {
						runCatching { startUpdate(context, info, UpdateSource.MANUAL) }
					}
					return
				}
				// Attempts 1 and 2 are retried after 15 seconds; the toast text carries the next
				// attempt number (2 or 3). A third failure ends with an `ErrorEvent`.
				if (attempt < 3) {
					val message = StringDecoder.decode(-8854915344439458755L) + (attempt + 1) +
						StringDecoder.decode(-8854915443223706563L)
					handler.post(ToastTask(context, message, false))
					delay(15_000L)
					attempt++
					continue
				}
				dispatchEvent(Category.FIRMWARE, Event.ErrorEvent(StringDecoder.decode(-8854915460403575747L)))
				handler.post(ToastTask(context, StringDecoder.decode(-8854915507648216003L), true))
				return
			}
		} catch (e: CancellationException) {
			// Cancellation is rethrown so it propagates instead of being reported as an install
			// error.
			throw e
		} catch (e: Exception) {
			// Any other failure, including a download error, becomes an `ErrorEvent` carrying the
			// exception message (possibly null) plus a long toast.
			dispatchEvent(Category.FIRMWARE, Event.ErrorEvent(e.message))
			handler.post(ToastTask(context, Utils.appendDecodedAndError(-8854915804000959427L, StringBuilder(), e), true))
		}
	}
	
	/**
	 * Release notes of [productCode] from build [fromBuild] on (ServerApi.getReleaseNotes, on the
	 * track of this build's channel); null when the server can't be asked.
	 */
	suspend fun queryServer(productCode: String, fromBuild: Int): List<ReleaseNoteItem>? {
		return try {
			val response = ApiProvider.getServerApi().getReleaseNotes(productCode, BuildChannel.current.name.lowercase(), fromBuild)
			// Returns null on an unsuccessful response, a missing body or any exception.
			if (response.isSuccessful) response.body()?.notes else null
		} catch (e: Exception) {
			null
		}
	}
	
	/** [installFirmware] as runStartupJob calls it: [sendCommand] takes each command (a SettingsActionHandler). */
	suspend fun downloadAndInstall(
		context: Context,
		version: Version,
		info: DeviceConfiguration?,
		reconnect: Boolean,
		sendCommand: (BluetoothCommand) -> Any?
	) = installFirmware(context, version, info, reconnect) { sendCommand(it) }
	
	/**
	 * Sends the v1/device request a DeviceRequestContinuation saved again, on [ioScope] ([owner],
	 * [context] and [continuation] are the arguments of the decompiled call that resumes it).
	 */
	fun sendDeviceRequest(owner: FirmwareUpdater, context: Context?, request: DeviceHttpRequest?, continuation: DeviceRequestContinuation): Any? {
		// The explicit request wins over the continuation's saved one. The result is the launched
		// `Job`, or null if neither request exists; the response itself is not returned.
		val saved = request ?: continuation.request ?: return null
		return owner.ioScope.launch { ApiProvider.getServerApi().checkForUpdate(saved) }
	}
	
	suspend fun getAppUpdateInfo(url: String, versionCode: Int): List<Version>? {
		return try {
			// Returns null if the call takes longer than 4 seconds or throws.
			withTimeoutOrNull(4000L) {
				ApiProvider.getServerApi().getAppVersions(url, versionCode)
			}
		} catch (e: Exception) {
			null
		}
	}
	
	/**
	 * I/O failures map to NETWORK and `IllegalStateException` to PARSE; anything else counts as
	 * SERVER.
	 */
	private fun classifyError(e: Exception): ErrorReason =
		when (e) {
			is IOException -> ErrorReason.NETWORK
			
			is IllegalStateException -> ErrorReason.PARSE
			
			else -> ErrorReason.SERVER
		}
	
	fun dispatchEvent(category: Category, newEvent: Event) {
		// Any firmware event except the completion drops the pending reminder.
		if (category == Category.FIRMWARE && newEvent != Event.CompletedEvent) {
			clearPendingCheck()
		}
		
		val newState = synchronized(lock) {
			when (category) {
				Category.APP -> {
					state.copy(
						appExecutionState = newEvent
					)
				}
				Category.FIRMWARE -> {
					// Without the flag, or for any non-error event, the firmware result is kept as
					// it is.
					val nextResult = if (newEvent is Event.ErrorEvent && errorShown) {
						errorShown = false // An error while the flag is set reports the device as up to date
						UpdateResult.UpToDate
					} else {
						state.deviceVersionResult // Keep existing result
					}
					val finalDeviceState = newEvent
					state.copy(
						deviceExecutionState = finalDeviceState,
						deviceVersionResult = nextResult
					)
				}
			}
		}
		// Events never trigger a reschedule; only completed checks do.
		updateState(
			newState,
			rescheduleNext = false
		)
	}
	
	@Suppress("DEPRECATION")
	fun getVersionCode(context: Context): Int? {
		return try {
			// Returns null if the package lookup throws, which `queryAppUpdate` reports as
			// CONTEXT_UNAVAILABLE.
			context.packageManager.getPackageInfo(context.packageName, 0).versionCode
		} catch (e: Exception) {
			Log.e(
				StringDecoder.decode(-8854916096058735555L),
				StringDecoder.decode(-8854916156188277699L),
				e
			)
			null
		}
	}
	
	fun isInfoValid(info: DeviceConfiguration?): Boolean {
		// True only when a firmware version is present and the serial number is not blank. The
		// scheduler uses this to decide whether the firmware result must be known.
		if (info == null) return false
		
		// Using safe calls to check nested properties
		val hasFw  = info.firmwareVersion?.code != null
		val hasSn  = !info.serialNumber.isNullOrBlank()
		
		return hasFw && hasSn
	}
	
	private fun formatVersionName(version: String): String {
		// Non-numeric names and codes below 10000 are returned unchanged. Example: "10203" becomes
		// 1.2.3 (10203/10000=1, 102%100=2, 10203%100=3), and "123456" becomes 12.34.56.
		val v = version.toIntOrNull() ?: return version
		// Numeric codes of five or more digits are shown as major.minor.patch
		return if (v < 10000) {
			version
		} else {
			val major = v / 10000
			val minor = (v / 100) % 100
			val patch = v % 100
			"$major.$minor.$patch"
		}
	}
}

// The module data under the names this file reads them by.
private val DeviceConfiguration.firmwareVersion: Version? get() = fwVersion
/**
 * These private extensions expose module fields under the names the updater reads them by.
 */
private val DeviceConfiguration.subscriptionEnd: String? get() = subscriptionEndDate
private val DeviceConfiguration.lastSuccessfulConnectionEnd: String? get() = mgaDate
