/*
 * Holds a device's reported settings and counters as mutable properties, each starting at a
 * default and set one by one. toString, equals and hashCode each cover all 27 properties in the
 * same declaration order, so equality means every property matches. Because hashCode reads the
 * mutable properties, changing any of them alters the hash of an instance already stored as a hash
 * key.
 */
package app.device.model

import org.velneno.hwgps.model.Version

/**
 * Has no constructor parameters; callers create an empty instance and assign properties
 * afterwards.
 */
class DeviceConfiguration {
    var serialNumber: String? = null
    var fwVersion: Version? = null
    var mgaDate: String? = null
    var reboots: Int = 0
    var mgaOnlineNeedLoad: Boolean = false
    var subscriptionEndDate: String? = null
    /**
     * Unlike the other Int defaults this starts at -1, so a fresh configuration is not equal to
     * one whose measurementRate was set to 0.
     */
    var measurementRate: Int = -1
    var maxAltitudeThreshold: Int = 0
    var minAltitudeThreshold: Int = 0
    var maxSpeedThreshold: Int = 0
    var startupDelay: Int = 0
    var bleWatchdogTimeout: Int = 0
    var gnssMod: String? = null
    var gnssFwver: String? = null
    var cfgApply: String? = null
    /**
     * The only nullable Int: null and 0 both hash to 0, but equals still tells them apart.
     */
    var gnssMode: Int? = null
    var ttffMs: Long = 0L
    var bootSubscrMs: Long = 0L
    var orbEph0: Int = 0
    var orbAlm0: Int = 0
    var orbEph: Int = 0
    var orbAlm: Int = 0
    var mgaSent: Int = 0
    var mgaNack: Int = 0
    var mgaNackTime: Int = 0
    var mgaFeedMs: Long = 0L
    var staticHold: String? = null

    /**
     * Prints each property as name=value, joined by ", " inside DeviceConfiguration(...); null
     * properties print as null, and fwVersion prints through its own toString.
     */
    override fun toString(): String =
        buildString {
            append("DeviceConfiguration(")
            append("serialNumber=")
            append(serialNumber)
            append(", ")
            append("fwVersion=")
            append(fwVersion)
            append(", ")
            append("mgaDate=")
            append(mgaDate)
            append(", ")
            append("reboots=")
            append(reboots)
            append(", ")
            append("mgaOnlineNeedLoad=")
            append(mgaOnlineNeedLoad)
            append(", ")
            append("subscriptionEndDate=")
            append(subscriptionEndDate)
            append(", ")
            append("measurementRate=")
            append(measurementRate)
            append(", ")
            append("maxAltitudeThreshold=")
            append(maxAltitudeThreshold)
            append(", ")
            append("minAltitudeThreshold=")
            append(minAltitudeThreshold)
            append(", ")
            append("maxSpeedThreshold=")
            append(maxSpeedThreshold)
            append(", ")
            append("startupDelay=")
            append(startupDelay)
            append(", ")
            append("bleWatchdogTimeout=")
            append(bleWatchdogTimeout)
            append(", ")
            append("gnssMod=")
            append(gnssMod)
            append(", ")
            append("gnssFwver=")
            append(gnssFwver)
            append(", ")
            append("cfgApply=")
            append(cfgApply)
            append(", ")
            append("gnssMode=")
            append(gnssMode)
            append(", ")
            append("ttffMs=")
            append(ttffMs)
            append(", ")
            append("bootSubscrMs=")
            append(bootSubscrMs)
            append(", ")
            append("orbEph0=")
            append(orbEph0)
            append(", ")
            append("orbAlm0=")
            append(orbAlm0)
            append(", ")
            append("orbEph=")
            append(orbEph)
            append(", ")
            append("orbAlm=")
            append(orbAlm)
            append(", ")
            append("mgaSent=")
            append(mgaSent)
            append(", ")
            append("mgaNack=")
            append(mgaNack)
            append(", ")
            append("mgaNackTime=")
            append(mgaNackTime)
            append(", ")
            append("mgaFeedMs=")
            append(mgaFeedMs)
            append(", ")
            append("staticHold=")
            append(staticHold)
            append(')')
        }

    /**
     * A 31-multiplier fold over every property in declaration order, with Int properties added in
     * directly. Example step: a running result of 3 followed by reboots = 2 gives 31*3 + 2 = 95.
     */
    override fun hashCode(): Int {
        var result = serialNumber?.hashCode() ?: 0
        // This nullable property and the ones below call hashCode directly. That resolves to
        // Kotlin's Any?.hashCode, which gives 0 for null, the same as the explicit ?: 0 used for
        // serialNumber.
        result = 31 * result + fwVersion.hashCode()
        result = 31 * result + mgaDate.hashCode()
        result = 31 * result + reboots
        // Boolean contributes its JVM hash: 1231 for true, 1237 for false.
        result = 31 * result + mgaOnlineNeedLoad.hashCode()
        result = 31 * result + subscriptionEndDate.hashCode()
        result = 31 * result + measurementRate
        result = 31 * result + maxAltitudeThreshold
        result = 31 * result + minAltitudeThreshold
        result = 31 * result + maxSpeedThreshold
        result = 31 * result + startupDelay
        result = 31 * result + bleWatchdogTimeout
        result = 31 * result + gnssMod.hashCode()
        result = 31 * result + gnssFwver.hashCode()
        result = 31 * result + cfgApply.hashCode()
        result = 31 * result + gnssMode.hashCode()
        // Long properties contribute their JVM hash, which XORs the high and low 32 bits, so
        // ttffMs = 5 adds 5.
        result = 31 * result + ttffMs.hashCode()
        result = 31 * result + bootSubscrMs.hashCode()
        result = 31 * result + orbEph0
        result = 31 * result + orbAlm0
        result = 31 * result + orbEph
        result = 31 * result + orbAlm
        result = 31 * result + mgaSent
        result = 31 * result + mgaNack
        result = 31 * result + mgaNackTime
        result = 31 * result + mgaFeedMs.hashCode()
        result = 31 * result + staticHold.hashCode()
        return result
    }

    /**
     * Checks identity first, then rejects other types, then compares all 27 properties in
     * declaration order and stops at the first mismatch; nullable ones compare with ==, so two
     * nulls are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceConfiguration) return false
        if (serialNumber != other.serialNumber) return false
        if (fwVersion != other.fwVersion) return false
        if (mgaDate != other.mgaDate) return false
        if (reboots != other.reboots) return false
        if (mgaOnlineNeedLoad != other.mgaOnlineNeedLoad) return false
        if (subscriptionEndDate != other.subscriptionEndDate) return false
        if (measurementRate != other.measurementRate) return false
        if (maxAltitudeThreshold != other.maxAltitudeThreshold) return false
        if (minAltitudeThreshold != other.minAltitudeThreshold) return false
        if (maxSpeedThreshold != other.maxSpeedThreshold) return false
        if (startupDelay != other.startupDelay) return false
        if (bleWatchdogTimeout != other.bleWatchdogTimeout) return false
        if (gnssMod != other.gnssMod) return false
        if (gnssFwver != other.gnssFwver) return false
        if (cfgApply != other.cfgApply) return false
        if (gnssMode != other.gnssMode) return false
        if (ttffMs != other.ttffMs) return false
        if (bootSubscrMs != other.bootSubscrMs) return false
        if (orbEph0 != other.orbEph0) return false
        if (orbAlm0 != other.orbAlm0) return false
        if (orbEph != other.orbEph) return false
        if (orbAlm != other.orbAlm) return false
        if (mgaSent != other.mgaSent) return false
        if (mgaNack != other.mgaNack) return false
        if (mgaNackTime != other.mgaNackTime) return false
        if (mgaFeedMs != other.mgaFeedMs) return false
        if (staticHold != other.staticHold) return false
        return true
    }
}
