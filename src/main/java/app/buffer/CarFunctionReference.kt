/*
 * Packs several unrelated one-argument operations into a Kotlin function-reference object, where
 * kind alone decides what invoke does. The constructors only supply the reflective metadata that
 * FunctionReferenceImpl reports: receiver, owner class, name and signature. invoke reads the
 * stored receiver only for kinds 6 to 9 and the fallback kind, casting it to the type each of them
 * calls.
 */
package app.buffer

import android.content.Context
import app.compass.ProxyUrlResolver
import app.device.model.CarEvent
import app.errors.ErrorSink
import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.tracking.OsrmSettings
import app.tracking.PairKeyManager
import app.tracking.SpoofDetector
import app.usb.BluetoothGpsConnection
import app.usb.UsbSerialMonitor
import kotlin.jvm.internal.FunctionReferenceImpl
import java.net.URL

internal class CarFunctionReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

    /**
     * Kind 3 describes PairKeyManager.getKey and every other kind describes
     * ProxyUrlResolver.resolveUrl, with that singleton itself as receiver.
     */
    constructor(kind: Int) : this(
        kind = kind,
        arity = 1,
        receiver = if (kind == 3) PairKeyManager else ProxyUrlResolver,
        owner = if (kind == 3) PairKeyManager.javaClass else ProxyUrlResolver.javaClass,
        name = if (kind == 3) "getKey" else "resolveUrl",
        signature = if (kind == 3)
            "getKey(Landroid/content/Context;)Ljava/lang/String;"
        else
            "resolveUrl(Landroid/content/Context;)Ljava/lang/String;",
        flags = 0
    )

    /**
     * Kinds 8 and 9 report UsbSerialMonitor as owner and all others BluetoothGpsConnection; the
     * name and signature strings are decoded per kind.
     */
    constructor(receiver: Any?, kind: Int) : this(
        kind = kind,
        arity = 1,
        receiver = receiver,
        owner = when (kind) {
            8, 9 -> UsbSerialMonitor::class.java
            else -> BluetoothGpsConnection::class.java
        },
        name = when (kind) {
            8 -> StringDecoder.decode(-8854412270625110979L)
            9 -> StringDecoder.decode(-8854391530228038595L)
            7 -> StringDecoder.decode(-8854412897690336195L)
            else -> StringDecoder.decode(-8854412584157723587L)
        },
        signature = when (kind) {
            8 -> StringDecoder.decode(-8854412326459685827L)
            9 -> StringDecoder.decode(-8854391586062613443L)
            7 -> StringDecoder.decode(-8854412953524911043L)
            else -> StringDecoder.decode(-8854412639992298435L)
        },
        flags = 0
    )

    /**
     * Each branch casts the argument to the type it needs, so a wrong-typed argument, or null
     * where the cast is non-nullable, throws; kind 1 turns 36 km/h into 10 m/s.
     */
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> (value as Number).toFloat()
            // km/h to m/s
            1 -> (value as Number).toFloat() / 3.6f
            2 -> {
                val ctx = value as Context
                // Outside local-only mode no evidence URL is produced and null is returned.
                if (!OsrmSettings.isLocalOnly(ctx)) return null
                val osrmUrl = OsrmSettings.getBaseUrl(ctx)
                val portOverride = DeviceHelper.getPrefString(ctx, "phone_evidence_port", "")?.trim()?.toIntOrNull()
                val localUrl = OsrmSettings.normalizeLocalUrl2(osrmUrl) ?: return null
                val host = runCatching { URL(localUrl).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
                val port = portOverride?.takeIf { it in 1..65535 } ?: 15124
                "http://$host:$port/hwgps/v1/phone-evidence"
            }

            3 -> PairKeyManager.loadPairKey(value as Context)
            4 -> {
                val timestampMs = (value as Number).toLong()
                // Value of the last entry not newer than the timestamp
                synchronized(SpoofDetector.recentFixes) {
                    SpoofDetector.recentFixes
                        .asSequence()
                        .takeWhile { it.first.toLong() <= timestampMs }
                        .lastOrNull()
                        ?.second
                }
            }

            5 -> OsrmSettings.normalizeLocalUrl2(value as String?)
            6 -> {
                (receiver as BluetoothGpsConnection).sendCommand(value as CarEvent)
                Unit
            }
            7 -> {
                (receiver as BluetoothGpsConnection).sendCommand(value as CarEvent)
                Unit
            }
            8 -> {
                (receiver as UsbSerialMonitor).sendCommand(value as CarEvent)
                Unit
            }
            9 -> {
                (receiver as UsbSerialMonitor).sendCommand(value as CarEvent)
                Unit
            }
            else -> {
                (receiver as ErrorSink).report(value as Throwable?)
                Unit
            }
        }
    }
}
