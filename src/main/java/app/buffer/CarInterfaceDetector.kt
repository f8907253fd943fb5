/*
 * Picks and probes the vehicle data source named by the "dr_speed_source" preference, then records
 * the outcome in shared mutable flags that other code reads afterwards. detectVendor reads the
 * normalized source through readSpeedSource and runs the matching probe: a permission and service
 * lookup, an installed-package check, or a reflective class load. Every path through it sets all
 * flags together, so no value from an earlier source survives. resolveStatus only turns those
 * flags into a ConnectionState, so it reports UNKNOWN until detectVendor has run at least once.
 * Sources without a case of their own fall through to an automatic probe for the ECARX adaptapi
 * class.
 */
package app.buffer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.log.Logger
import app.setup.DeviceHelper

object CarInterfaceDetector {
    /**
     * True only after a successful "ecarx_fx11" probe; every other path in detectVendor clears it.
     */
    var fx11Bridge: Boolean = false
    /**
     * Cleared at the start of every detectVendor call and set only by the "harman_gwmv2" branch,
     * so it never carries over from a previous source.
     */
    var harmanAdaptor: Boolean = false
    /**
     * Why the last probe failed; it is NONE after a success and also after the "none" source,
     * which is not treated as an error.
     */
    var status: SourceError = SourceError.NONE
    /**
     * Defaults to HAVAL, and every failing probe resets it to HAVAL whatever the source was.
     */
    var vendor: VendorKind = VendorKind.HAVAL
    /**
     * True only when a branch that probes the android.car.Car class succeeds.
     */
    var forcedVhal: Boolean = false
    /**
     * True only for the "ecarx_okavango" and "ecarx_livan" sources, once the adaptapi Car class
     * loads.
     */
    var okavangoMode: Boolean = false
    /**
     * Result of the last probe; isAvailable returns it and resolveStatus reads it.
     */
    var available: Boolean = false
    /**
     * True only when the GWM permission is granted and a GWM service is returned.
     */
    var gwmAdapter: Boolean = false

    /**
     * Set to true as the first effect of detectVendor, even when the probe then fails; nothing
     * here sets it back to false.
     */
    @Volatile
    var detected: Boolean = false

    /**
     * The "none" check comes first, so a disabled source reports NO_PROFILE even before any
     * detection. After that, the answer follows only the last probe's available flag.
     */
    fun resolveStatus(context: Context?): ConnectionState {
        if (readSpeedSource(context) == "none") return ConnectionState.NO_PROFILE
        if (!detected) return ConnectionState.UNKNOWN
        return if (available) ConnectionState.OK else ConnectionState.UNAVAILABLE
    }

    /**
     * Reads the preference with "ecarx" as the default and passes it through
     * CarSourceRegistry.normalizeSourceKey. A null context skips the preference read, so null is
     * normalized.
     */
    fun readSpeedSource(context: Context?): String {
        val cur = context?.let { DeviceHelper.getPrefString(it, "dr_speed_source", "ecarx") }
        val normalized = CarSourceRegistry.normalizeSourceKey(cur)
        // A stored "auto" is replaced once by its normalized key, so later reads no longer see
        // "auto"; other stored values are never rewritten.
        if (context != null && cur == "auto") {
            DeviceHelper.putPrefString(context, "dr_speed_source", normalized)
        }
        return normalized
    }

    /**
     * Returns whether the chosen source is usable and leaves the same answer in available; callers
     * that need the reason read status.
     */
    fun detectVendor(context: Context?): Boolean {
        val source = readSpeedSource(context)
        detected = true
        // Reset before the when because only the Harman branch assigns it.
        harmanAdaptor = false
        when (source) {
            "none" -> {
                // Disabling the source clears every flag but keeps status at NONE and returns
                // false.
                available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                vendor = VendorKind.HAVAL; status = SourceError.NONE
                Logger.instance.e("CarInterface: dr_speed_source=none")
                return false
            }
            "gwm_adapter" -> {
                // Without a context neither the permission check nor the service lookup can run,
                // so the source is reported as a missing service.
                if (context == null) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.SERVICE_MISSING
                    return false
                }
                val result = try {
                    // The permission is checked against this app's own package. When it is
                    // granted, a null from GwmAdapterInterface.getGwmService still counts as
                    // SERVICE_MISSING.
                    if (context.packageManager.checkPermission(
                            "com.gwm.android.adapter.permission.GET_DATA",
                            context.packageName
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (GwmAdapterInterface.getGwmService() == null) SourceError.SERVICE_MISSING else SourceError.NONE
                    } else {
                        SourceError.PERMISSION_MISSING
                    }
                } catch (e: Throwable) {
                    // Any throwable from the permission check or the service lookup becomes
                    // SERVICE_MISSING instead of propagating.
                    SourceError.SERVICE_MISSING
                }
                val ok = result == SourceError.NONE
                available = ok; forcedVhal = false; gwmAdapter = ok; okavangoMode = false; fx11Bridge = false
                vendor = VendorKind.HAVAL
                status = result
                Logger.instance.e("CarInterface: GWM Adapter (HAVAL F7) available=$ok")
                return ok
            }
            "harman_gwmv2" -> {
                if (context == null) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.SERVICE_MISSING
                    return false
                }
                val result = try {
                    val packageManager = context.packageManager
                    val intent = Intent()
                    intent.setClassName(
                        "com.harman.carvendoradaptor",
                        "com.harman.carvendoradaptor.CarVendorAdaptorService"
                    )
                    // The explicit component is resolved with no flags; a null result means the
                    // adaptor service cannot be resolved and maps to SERVICE_MISSING.
                    if (packageManager.resolveService(intent, 0) == null) SourceError.SERVICE_MISSING else SourceError.NONE
                } catch (e: Throwable) {
                    SourceError.SERVICE_MISSING
                }
                val ok = result == SourceError.NONE
                available = ok; forcedVhal = false; gwmAdapter = false; harmanAdaptor = ok; okavangoMode = false; fx11Bridge = false
                vendor = VendorKind.HAVAL
                status = result
                Logger.instance.e("CarInterface: Harman CarVendorAdaptor (Jolion) available=$ok")
                return ok
            }
            "fyt_hiworld" -> {
                // The package counts as present when getPackageInfo returns without throwing; a
                // null context yields false.
                val pkgOk = context?.let { ctx -> runCatching { ctx.packageManager.getPackageInfo("com.syu.ms", 0) }.isSuccess } ?: false
                available = pkgOk; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                vendor = VendorKind.HAVAL
                status = if (pkgOk) SourceError.NONE else SourceError.SERVICE_MISSING
                Logger.instance.e("CarInterface: FYT + HiWorld (com.syu.ms) available=$pkgOk")
                return pkgOk
            }
            "ecarx_fx11" -> {
                // Loading the class is the whole probe. Loader failures map to CLASS_MISSING, and
                // any other throwable, such as an error from the class's static initializer, maps
                // to INIT_FAILED.
                val result = try {
                    Class.forName("com.ecarx.xui.adaptapi.car.CarImpl")
                    SourceError.NONE
                } catch (e: ClassNotFoundException) {
                    SourceError.CLASS_MISSING
                } catch (e: NoClassDefFoundError) {
                    SourceError.CLASS_MISSING
                } catch (e: Throwable) {
                    SourceError.INIT_FAILED
                }
                val ok = result == SourceError.NONE
                available = ok; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = ok
                vendor = VendorKind.HAVAL
                status = result
                Logger.instance.e("CarInterface: ECARX FX11 function/sensor bridge available=$ok")
                return ok
            }
            "ecarx_okavango", "ecarx_livan" -> {
                // Both keys run the same probe as the plain ECARX case and differ from it only by
                // setting okavangoMode.
                try {
                    Class.forName("com.ecarx.xui.adaptapi.car.Car")
                    available = true; forcedVhal = false; gwmAdapter = false; okavangoMode = true; fx11Bridge = false
                    vendor = VendorKind.HAVAL
                    status = SourceError.NONE
                    Logger.instance.e("CarInterface: ECARX Okavango adaptapi, source=$source")
                    return true
                } catch (e: Exception) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                    return false
                }
            }
            "ecarx", "ecarx_atlas" -> {
                try {
                    Class.forName("com.ecarx.xui.adaptapi.car.Car")
                    available = true; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL
                    status = SourceError.NONE
                    Logger.instance.e("CarInterface: ECARX adaptapi (forced), source=$source")
                    return true
                } catch (e: Exception) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                    return false
                }
            }
            "gac" -> {
                try {
                    // The GAC, standard VHAL, SOUEAST, Geely and "car_api" branches all probe
                    // android.car.Car and all set forcedVhal. They differ only in the vendor they
                    // record and their log line.
                    Class.forName("android.car.Car")
                    available = true; forcedVhal = true; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.GAC
                    status = SourceError.NONE
                    Logger.instance.e("CarInterface: GAC S7 vendor VHAL + adapter (forced)")
                    return true
                } catch (e: Exception) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                    return false
                }
            }
            "standard_vhal" -> {
                return try {
                    Class.forName("android.car.Car")
                    available = true; forcedVhal = true; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.STANDARD_VHAL
                    status = SourceError.NONE
                    Logger.instance.e("CarInterface: Chery/Jetour standard VHAL (forced)")
                    true
                } catch (e: Exception) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                    false
                }
            }
            "android_car", "lynkco_flyme",
            "soueast_s09" -> {
                // "soueast_s09" shares this case with the Geely keys but returns early with its
                // own vendor, so only "android_car" and "lynkco_flyme" reach the GEELY_ANDROID_CAR
                // block below.
                if (source == "soueast_s09") {
                    return try {
                        Class.forName("android.car.Car")
                        available = true; forcedVhal = true; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                        vendor = VendorKind.SOUEAST_S09
                        status = SourceError.NONE
                        Logger.instance.e("CarInterface: SOUEAST S09 Autolink vendor VHAL (forced)")
                        true
                    } catch (e: Exception) {
                        available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                        vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                        false
                    }
                }
                return try {
                    Class.forName("android.car.Car")
                    available = true; forcedVhal = true; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.GEELY_ANDROID_CAR
                    status = SourceError.NONE
                    Logger.instance.e("CarInterface: Geely FlymeOs Monjaro 2026 (forced), source=$source")
                    true
                } catch (e: Exception) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                    false
                }
            }
            "car_api" -> {
                try {
                    Class.forName("android.car.Car")
                    available = true; forcedVhal = true; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    // Unlike the other android.car.Car branches, success here keeps vendor at
                    // HAVAL.
                    vendor = VendorKind.HAVAL
                    status = SourceError.NONE
                    Logger.instance.e("CarInterface: Car API (forced)")
                    return true
                } catch (e: Exception) {
                    available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
                    vendor = VendorKind.HAVAL; status = SourceError.CLASS_MISSING
                    return false
                }
            }
        }

        // auto detection
        try {
            // Reached for any normalized key not listed above. Success here matches the forced
            // "ecarx" branch except for the log line.
            Class.forName("com.ecarx.xui.adaptapi.car.Car")
            available = true; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
            vendor = VendorKind.HAVAL
            status = SourceError.NONE
            Logger.instance.e("CarInterface: ECARX adaptapi found (auto)")
            return true
        } catch (e: Exception) {
            available = false; forcedVhal = false; gwmAdapter = false; okavangoMode = false; fx11Bridge = false
            vendor = VendorKind.HAVAL
            status = SourceError.CLASS_MISSING
            return false
        }
    }

    /**
     * Reports the last probe's result without probing again; it is false before any detectVendor
     * call.
     */
    fun isAvailable(): Boolean = available
}
