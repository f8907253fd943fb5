/*
 * Maps a vehicle source key to its calibration defaults. normalizeSourceKey turns any null, empty,
 * "auto" or unrecognised key into "ecarx". profileFor then matches the normalised key against a
 * fixed table and builds a new CarSourceProfile on each call. A new source needs both an entry in
 * knownSources and a branch in profileFor. A key with a branch but missing from the set would be
 * rewritten to "ecarx" before matching.
 */
package app.buffer

/**
 * A stateless object: both functions are lookups over constant data, so they can be called from
 * any thread in any order.
 */
internal object CarSourceRegistry {

    /**
     * Each of these fifteen keys has its own branch in profileFor; matching is exact and
     * case-sensitive.
     */
    val knownSources = setOf(
        "ecarx", "ecarx_atlas", "ecarx_okavango", "ecarx_fx11", "ecarx_livan",
        "car_api", "android_car", "lynkco_flyme", "standard_vhal", "gwm_adapter",
        "soueast_s09", "harman_gwmv2", "gac", "fyt_hiworld", "none"
    )

    /**
     * For example, null, "", "auto" and "ECARX" all give "ecarx", while "gac" comes back
     * unchanged.
     */
    fun normalizeSourceKey(sourceKey: String?): String =
        sourceKey?.takeIf { it.isNotEmpty() && it != "auto" && it in knownSources } ?: "ecarx"

    /**
     * Profiles for gac, gwm_adapter, car_api and none set no units and so use radians, and none
     * carries the same yaw and speed scales as ecarx. As an example, "lynkco_flyme" yields axis Y,
     * degrees, yaw scale 1.0 and speed scale 1.01. Each call returns a new instance, but
     * data-class equality makes two results for the same key equal.
     */
    fun profileFor(sourceKey: String?): CarSourceProfile = when (normalizeSourceKey(sourceKey)) {
        "ecarx_atlas" -> CarSourceProfile(
            "ecarx_atlas", "Geely ECARX (Atlas)", YawAxis.Y, defaultGyroInvert = true,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 1.0f, defaultSpeedScale = 1.003f,
            maxGyroIntegrationDtSec = 0.1
        )
        "android_car" -> CarSourceProfile(
            "android_car", "Geely FlymeOs (Monjaro 2026)", YawAxis.Y, false, Units.RADIANS,
            1.08f, 1.01f, 0.1
        )
        "ecarx_fx11" -> CarSourceProfile(
            "ecarx_fx11", "Geely Monjaro SE (FX11)", YawAxis.X, defaultGyroInvert = true,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 1.15f, defaultSpeedScale = 1.012f,
            maxGyroIntegrationDtSec = 0.25
        )
        "standard_vhal" -> CarSourceProfile(
            "standard_vhal", "Chery / Jetour DesaySV", YawAxis.X, defaultGyroInvert = true,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 1.01f, defaultSpeedScale = 1.015f,
            maxGyroIntegrationDtSec = 0.25
        )
        "soueast_s09" -> CarSourceProfile(
            "soueast_s09", "SOUEAST S09 (Autolink)", YawAxis.Z, defaultGyroInvert = false,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 1.583f, defaultSpeedScale = 1.005f,
            maxGyroIntegrationDtSec = 0.1
        )
        "harman_gwmv2" -> CarSourceProfile(
            "harman_gwmv2", "Haval 3 (Jolion, Harman)", YawAxis.Z, defaultGyroInvert = true,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 1.01f, defaultSpeedScale = 0.92f,
            maxGyroIntegrationDtSec = 0.25
        )
        "lynkco_flyme" -> CarSourceProfile(
            "lynkco_flyme", "Lynk & Co 06 (Flyme)", YawAxis.Y, defaultGyroInvert = false,
            defaultGyroUnits = Units.DEGREES, defaultYawScale = 1.0f, defaultSpeedScale = 1.01f,
            maxGyroIntegrationDtSec = 0.1
        )
        "ecarx_livan" -> CarSourceProfile(
            "ecarx_livan", "Livan S6, X6", YawAxis.X, defaultGyroInvert = false,
            defaultGyroUnits = Units.DEGREES, defaultYawScale = 1.0f, defaultSpeedScale = 1.029f,
            maxGyroIntegrationDtSec = 0.1
        )
        "ecarx" -> CarSourceProfile(
            "ecarx", "Geely ECARX (Monjaro)", YawAxis.Z, defaultGyroInvert = false,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 2.094f, defaultSpeedScale = 1.024f,
            maxGyroIntegrationDtSec = 0.1
        )
        "gac" -> CarSourceProfile(
            "gac", "GAC S7", YawAxis.Z, false, defaultYawScale = 1.01f, defaultSpeedScale = 1.01f,
            maxGyroIntegrationDtSec = 0.25
        )
        "gwm_adapter" -> CarSourceProfile(
            "gwm_adapter", "Haval 2 (GWM, Haval F7, H7, Tank)", YawAxis.X, true,
            defaultYawScale = 1.0f, defaultSpeedScale = 1.011f, maxGyroIntegrationDtSec = 0.1
        )
        "ecarx_okavango" -> CarSourceProfile(
            "ecarx_okavango", "Geely Okavango, Tugella", YawAxis.Z, defaultGyroInvert = false,
            defaultGyroUnits = Units.DEGREES, defaultYawScale = 1.0f, defaultSpeedScale = 1.024f,
            maxGyroIntegrationDtSec = 0.1
        )
        "fyt_hiworld" -> CarSourceProfile(
            "fyt_hiworld", "FYT + HiWorld (Toyota)", YawAxis.Y, defaultGyroInvert = true,
            defaultGyroUnits = Units.RADIANS, defaultYawScale = 1.1f, defaultSpeedScale = 1.006f,
            maxGyroIntegrationDtSec = 0.1
        )
        "car_api" -> CarSourceProfile(
            "car_api", "Haval 1 (Haval Dargo, Tank)", YawAxis.Z, false,
            defaultYawScale = 2.094f, defaultSpeedScale = 1.024f, maxGyroIntegrationDtSec = 0.1
        )
        "none" -> CarSourceProfile(
            "none", "none", YawAxis.Z, false,
            defaultYawScale = 2.094f, defaultSpeedScale = 1.024f, maxGyroIntegrationDtSec = 0.1
        )
        else -> CarSourceProfile(
            "ecarx", "Geely ECARX (Monjaro)", YawAxis.Z, false,
            defaultYawScale = 2.094f, defaultSpeedScale = 1.024f, maxGyroIntegrationDtSec = 0.1
        )
    }
}
