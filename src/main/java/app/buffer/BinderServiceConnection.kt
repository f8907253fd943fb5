package app.buffer

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import app.log.Logger

/**
 * Connection to a head-unit vendor service, chosen by kind: 0 Autolink IALCar (SOUEAST S09), 1 FYT
 * toolkit (HiWorld CAN box), 3 Harman CarVendorAdaptor. Each stores the binder, registers the
 * client's callbacks and starts its poll task.
 */
class BinderServiceConnection(val kind: Int) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        when (kind) {
            0 -> {
                AdapterConnector.service = service
                // 17 is registerCarSpeedListener, the call before unregister (18) in IALCar.
                val registered = AdapterConnector.sendCommand(17)
                Logger.info("AutolinkCar: connected, speed listener registered=$registered")
                if (AdapterConnector.workerThread == null) {
                    val thread = HandlerThread("AutolinkCar").also { it.start() }
                    AdapterConnector.workerThread = thread
                    AdapterConnector.workerHandler = Handler(thread.looper).also { it.post(AdapterConnector.pollTask) }
                }
            }
            1 -> FytHiworldConnection.run {
                val toolkit = service ?: return
                // Module 7 is the CAN bus (CAN id and raw frames), module 0 the main module
                // (reverse and outside temperature).
                toolkitBinder = getRemoteModule(toolkit, 7)
                moduleBinder = getRemoteModule(toolkit, 0)
                toolkitBinder?.let { t ->
                    listOf(1000, 1019).forEach { field -> setFieldRegistration(t, toolkitCallback, field, true) }
                }
                moduleBinder?.let { m ->
                    listOf(12, 40).forEach { field -> setFieldRegistration(m, moduleCallback, field, true) }
                }
                connectionState = if (toolkitBinder != null) 1 else 0
                lastError = if (toolkitBinder != null) "" else "module_missing"
                if (handler == null) {
                    val thread = HandlerThread("FytHiworld").also { it.start() }
                    handlerThread = thread
                    handler = Handler(thread.looper).also { it.post(connectionTask) }
                }
                logState("connected")
            }
            else -> {
                val b = service ?: return
                VendorAdaptor.binder = b
                val callback = VendorCallbackStub()
                synchronized(VendorAdaptor.listeners) { VendorAdaptor.listeners.add(callback) }
                // The four wheel speeds and 0x21400228, whose events also drive the speed fallback.
                (VendorAdaptor.propIds.toList() + 557842984).forEach { prop ->
                    val ok = runCatching { VendorAdaptor.transactRegister(b, callback, prop) }
                        .onFailure { Logger.warn(it, "HarmanVendorAdaptor: register 0x%08x failed", prop) }
                        .getOrDefault(false)
                    Logger.info("HarmanVendorAdaptor: register 0x%08x → %s", prop, ok)
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        when (kind) {
            // The poll task keeps running and reads again once a live binder is back.
            0 -> AdapterConnector.service = null
            1 -> {
                FytHiworldConnection.toolkitBinder = null
                FytHiworldConnection.moduleBinder = null
                FytHiworldConnection.connectionState = 0
                FytHiworldConnection.logState("disconnected")
            }
            else -> {
                VendorAdaptor.binder = null
                synchronized(VendorAdaptor.listeners) { VendorAdaptor.listeners.clear() }
            }
        }
    }
}
