package app.tracking

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.device.model.DeviceConfiguration
import app.keys.DeviceKeys
import app.network.ApiProvider
import app.diagnostics.ToastPoster
import app.setup.DeviceHelper
import app.setup.InternetState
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
	private const val RETRY_INTERVAL_FAST_MS = 600_000L // 10 minutes
	private const val UI_UPDATE_DELAY_MS = 4000L // How long the completed install stays visible
	
	val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	// Listener callbacks run on the main thread.
	private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	
	@Volatile
	internal var state = UpdatesSnapshot(
		IdleResult,
		UnknownResult,
		NoOpEvent,
		NoOpEvent,
		null,
		null,
		null,
		null,
		null
	)
	
	// --- Scheduling ---
	internal val lock = Object()
	
	var appContext: Context? = null
	var internetState: InternetState? = null
	var cachedInfo: DeviceConfiguration? = null
	
	@Volatile
	private var checkJob: Job? = null
	
	@Volatile
	private var reminderJob: Job? = null
	
	private var pendingVersionCode: Int? = null
	private var pendingHash: String? = null
	
	@Volatile
	private var pendingJob: Job? = null
	
	private var errorShown = false
	internal var nextCheckTime = 0L
	
	private val listeners = mutableListOf<SampleListener>()
	
	@Volatile
	var updateRunning = false
	
	@Volatile
	var timerJob: Job? = null
	var storedToken: String? = null
	
	// --- API ---
	
	fun getState(): UpdatesSnapshot {
		synchronized(lock) {
			return state
		}
	}
	
	fun addListener(listener: SampleListener) {
		synchronized(lock) {
			listeners += listener
		}
		// Deliver current state immediately
		val currentState = getState()
		listener.onSample(currentState)
	}
	
	fun removeListener(listener: SampleListener) {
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
		
		notifyListeners(newState)
		
		if (rescheduleNext) {
			scheduleNextCheck()
		}
	}
	
	/**
	 * Notifies a snapshot of the listeners on the Main thread.
	 */
	private fun notifyListeners(newState: UpdatesSnapshot) {
		val snapshot: List<SampleListener>
		synchronized(lock) {
			snapshot = listeners.toList()
		}
		
		val targetApp = (newState.appCheck as? UpdateAvailable)?.available
		val targetFirmware = (newState.firmwareCheck as? UpdateAvailable)?.available
		uiScope.launch {
			val showNotes = snapshot.isNotEmpty()
			val notesApp = if (showNotes) targetApp else null
			val notesFirmware = if (showNotes) targetFirmware else null
			
			for (l in snapshot) {
				l.onSample(newState)
				if (notesApp != null || notesFirmware != null) {
					(l as? Listener)?.onReleaseNotes(targetApp, targetFirmware)
				}
			}
		}
	}
	
	fun clearPendingCheck() {
		reminderJob?.cancel(null)
		reminderJob = null
		synchronized(lock) {
			nextCheckTime = 0L
		}
	}
	
	fun getTargetFirmware(): Version? {
		return (getState().firmwareCheck as? UpdateAvailable)?.available
	}
	
	private fun scheduleNextCheck() {
		val ctx = synchronized(lock) { appContext } ?: return
		val state = synchronized(lock) { internetState } ?: return
		val info = synchronized(lock) { cachedInfo }
		
		val isInfoValid = isInfoValid(info)
		
		val currentState = getState()
		
		val targetCheckTime = if (state != InternetState.CONNECTED && state != InternetState.CONNECTED_LIMITED) {
			// Not connected: fast retry
			(currentState.lastAttemptAt ?: System.currentTimeMillis()) + RETRY_INTERVAL_FAST_MS
		} else {
			val app = currentState.appCheck
			val fw = currentState.firmwareCheck
			
			if (app != IdleResult && app !is ErrorState &&
				(!isInfoValid || fw != IdleResult && fw != UnknownResult && fw !is ErrorState)
			) {
				// All results known: normal 6h schedule
				(currentState.lastCheckedAt
					?: currentState.lastAttemptAt
					?: System.currentTimeMillis()) + CHECK_INTERVAL_BASE_MS
			} else {
				// Something is still missing or failed: short 10min retry
				(currentState.lastAttemptAt ?: System.currentTimeMillis()) + RETRY_INTERVAL_FAST_MS
			}
		}
		
		val delayMs = (targetCheckTime - System.currentTimeMillis()).coerceAtLeast(0L)
		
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
		val appContext = context.applicationContext
		
		ioScope.launch {
			val versionCode = getVersionCode(appContext)
			val appResult = queryAppUpdate(appContext, versionCode)
			val deviceResult = if (info != null) fetchFirmwareInfo(info, versionCode) else UnknownResult
			val now = System.currentTimeMillis()
			val newState = synchronized(lock) {
				state.copy(
					appCheck = appResult,
					firmwareCheck = deviceResult,
					lastAttemptAt = now,
					lastCheckedAt = now
				)
			}
			updateState(newState, rescheduleNext = true)
		}
	}
	
	fun onNewVersionFound(version: Version?) {
		clearPendingCheck()
		
		synchronized(lock) {
			pendingVersionCode = version?.code
			pendingHash = DeviceKeys.formatDeviceKey(cachedInfo)
		}
		pendingJob?.cancel(null)
		
		val readyState = synchronized(lock) {
			state.copy(firmwarePhase = WaitingState)
		}
		
		updateState(readyState, false)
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
		val firmware = info.fwVersion ?: return
		val code = firmware.code
		val key = DeviceKeys.formatDeviceKey(info)
		val confirmed: Boolean
		synchronized(lock) {
			val expectedCode = pendingVersionCode
			val expectedKey = pendingHash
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
				firmwareCheck = UpToDateState,
				firmwarePhase = EmptyTrigger
			)
		}
		updateState(newState, false)
		reminderJob?.cancel(null)
		reminderJob = ioScope.launch {
			val waitMs = synchronized(lock) { nextCheckTime } - System.currentTimeMillis()
			delay(waitMs.coerceAtLeast(0L))
			dispatchEvent(Category.FIRMWARE, NoOpEvent)
		}
	}
	
	/**
	 * Asks the server whether a newer app version than [versionCode] is available.
	 */
	private suspend fun queryAppUpdate(
		context: Context,
		versionCode: Int?
	): UpdateResult {
		if (versionCode == null) {
			return ErrorState(ErrorReason.CONTEXT_UNAVAILABLE)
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
			val body: DeviceHttpResponse = DeviceHelper.handleDeviceResponse(response, request.serial)
			NetworkTimeSource.setBaseline(body.time)
			
			val fwVersion = body.fwVersion
			if (fwVersion != null && fwVersion.code > versionCode) {
				val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
					?: StringDecoder.decode(-8854916607159843779L)
				UpdateAvailable(
					Version(versionName, versionCode, StringDecoder.decode(-8854916611454811075L), emptyList()),
					fwVersion.copy(version = formatVersionName(fwVersion.version))
				)
			} else {
				UpToDateState
			}
		} catch (e: Exception) {
			Log.e(
				StringDecoder.decode(-8854916615749778371L),
				Utils.appendDecodedAndError(-8854916675879320515L, StringBuilder(), e),
				e
			)
			ErrorState(classifyError(e))
		}
	}
	
	/**
	 * Asks the server whether newer firmware than the device's current version is available.
	 */
	private suspend fun fetchFirmwareInfo(info: DeviceConfiguration, expectedUploaderId: Int?): UpdateResult {
		val currentVersion =
			info.fwVersion ?: return UnknownResult
		return try {
			val request = DeviceHttpRequest(
				StringDecoder.decode(-8854916963642129347L),
				info.serialNumber,
				currentVersion.code,
				expectedUploaderId,
				info.reboots,
				info.subscriptionEndDate,
				info.mgaDate,
				listOf(StringDecoder.decode(-8854916967937096643L))
			)
			val api: ServerApi = ApiProvider.getServerApi()
			val response = api.checkForUpdate(request)
			val data: DeviceHttpResponse = DeviceHelper.handleDeviceResponse(response, request.serial)
			NetworkTimeSource.setBaseline(data.time)
			
			val remote = data.fwVersion
			if (remote == null || remote.code <= currentVersion.code) {
				UpToDateState
			} else {
				UpdateAvailable(currentVersion, remote)
			}
		} catch (e: Exception) {
			Log.e(
				StringDecoder.decode(-8854917006591802307L),
				Utils.appendDecodedAndError(-8854917066721344451L, StringBuilder(), e),
				e
			)
			ErrorState(classifyError(e))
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
		val handler = Handler(Looper.getMainLooper())
		try {
			dispatchEvent(Category.FIRMWARE, DownloadingState(null))
			val url = AddressResolver.buildUrl(context, version.filename)
			val file = File(context.cacheDir, StringDecoder.decode(-8854915091036388291L))
			withContext(Dispatchers.IO) {
				URL(url).openStream().use { input ->
					file.outputStream().use { output -> input.copyTo(output) }
				}
			}
			val bytes = file.readBytes()
			var attempt = 1
			while (true) {
				dispatchEvent(Category.FIRMWARE, FirmwareRequest(null))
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
					onNewVersionFound(version)
					handler.post(ToastPoster(Toast.LENGTH_SHORT, context, StringDecoder.decode(-8854915146870963139L)))
					if (reconnect) {
						runCatching { startUpdate(context, info, UpdateSource.MANUAL) }
					} else {
						runCatching { startUpdate(context, info, UpdateSource.MANUAL) }
					}
					return
				}
				if (attempt < 3) {
					val message = StringDecoder.decode(-8854915344439458755L) + (attempt + 1) +
						StringDecoder.decode(-8854915443223706563L)
					handler.post(ToastPoster(Toast.LENGTH_SHORT, context, message))
					delay(15_000L)
					attempt++
					continue
				}
				dispatchEvent(Category.FIRMWARE, ErrorEvent(StringDecoder.decode(-8854915460403575747L)))
				handler.post(ToastPoster(Toast.LENGTH_LONG, context, StringDecoder.decode(-8854915507648216003L)))
				return
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			dispatchEvent(Category.FIRMWARE, ErrorEvent(e.message))
			handler.post(ToastPoster(Toast.LENGTH_LONG, context, Utils.appendDecodedAndError(-8854915804000959427L, StringBuilder(), e)))
		}
	}
	
	suspend fun getAppUpdateInfo(url: String, versionCode: Int): List<Version>? {
		return try {
			withTimeoutOrNull(4000L) {
				ApiProvider.getServerApi().getAppVersions(url, versionCode)
			}
		} catch (e: Exception) {
			null
		}
	}
	
	private fun classifyError(e: Exception): ErrorReason =
		when (e) {
			is IOException -> ErrorReason.NETWORK
			
			is IllegalStateException -> ErrorReason.PARSE
			
			else -> ErrorReason.SERVER
		}
	
	fun dispatchEvent(category: Category, newEvent: Event) {
		// Any firmware event except the completion drops the pending reminder.
		if (category == Category.FIRMWARE && newEvent != EmptyTrigger) {
			clearPendingCheck()
		}
		
		val newState = synchronized(lock) {
			when (category) {
				Category.APP -> {
					state.copy(
						appPhase = newEvent
					)
				}
				Category.FIRMWARE -> {
					val nextResult = if (newEvent is ErrorEvent && errorShown) {
						errorShown = false // An error while the flag is set reports the device as up to date
						UpToDateState
					} else {
						state.firmwareCheck // Keep existing result
					}
					val finalDeviceState = newEvent
					state.copy(
						firmwarePhase = finalDeviceState,
						firmwareCheck = nextResult
					)
				}
			}
		}
		updateState(
			newState,
			rescheduleNext = false
		)
	}
	
	@Suppress("DEPRECATION")
	fun getVersionCode(context: Context): Int? {
		return try {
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
		if (info == null) return false
		
		// Using safe calls to check nested properties
		val hasFw  = info.fwVersion?.code != null
		val hasSn  = !info.serialNumber.isNullOrBlank()
		
		return hasFw && hasSn
	}
	
	private fun formatVersionName(version: String): String {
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
