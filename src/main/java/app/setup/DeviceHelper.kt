package app.setup

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import app.prefs.PrefsNames
import org.velneno.hwgps.model.DeviceHttpResponse
import retrofit2.Response
import java.io.IOException
import java.time.LocalDate

/**
 * Preference, byte and server-reply helpers shared by most of the app. Every preference helper
 * works on the app's default preferences file ([PrefsNames]), the one the preference screens use.
 */
object DeviceHelper {

    // Plain keys: the flags these two setters write are read by no code in the tree.
    const val KEY_AUTO_START = "auto_start"
    const val KEY_REGISTERED = "device_registered"

    private fun prefs(context: Context): SharedPreferences = PrefsNames.open(context)

    @JvmStatic
    fun getPrefString(context: Context, key: String, defValue: String?): String? =
        prefs(context).getString(key, defValue)

    @JvmStatic
    fun putPrefString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getPrefBoolean(context: Context, key: String, defValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defValue)

    @JvmStatic
    fun putPrefBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun setPrefString(context: Context, key: String, value: String?) = putPrefString(context, key, value)

    @JvmStatic
    fun setPrefBoolean(context: Context, key: String, value: Boolean) = putPrefBoolean(context, key, value)

    @JvmStatic
    fun getString(context: Context, key: String, defValue: String?): String? = getPrefString(context, key, defValue)

    @JvmStatic
    fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean = getPrefBoolean(context, key, defValue)

    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) = putPrefBoolean(context, key, value)

    /** Whether the auto-start flag under [key] is on; [defValue] while it was never set. */
    @JvmStatic
    fun ensureAutoStartEnabled(context: Context, key: String, defValue: Boolean): Boolean =
        getPrefBoolean(context, key, defValue)

    @JvmStatic
    fun setAutoStartFlag(context: Context, enabled: Boolean) = putPrefBoolean(context, KEY_AUTO_START, enabled)

    @JvmStatic
    fun setRegistered(context: Context, registered: Boolean) = putPrefBoolean(context, KEY_REGISTERED, registered)

    /** Starts the core service (org.velneno.hwgps.service.MainService) in the foreground. */
    @JvmStatic
    fun startMainService(context: Context) {
        val intent = Intent().setClassName(context, "org.velneno.hwgps.service.MainService")
        ContextCompat.startForegroundService(context, intent)
    }

    /** A Bluetooth MAC address, "AA:BB:CC:DD:EE:FF", in either case. */
    @JvmStatic
    fun isValidAddress(value: String): Boolean = BluetoothAdapter.checkBluetoothAddress(value.uppercase())

    @JvmStatic
    fun matchesPattern(value: String): Boolean = isValidAddress(value)

    /**
     * Reads a little-endian integer of [order]'s width from [bytes] (least significant first),
     * sign-extended for the signed kinds and zero-extended for the others.
     */
    @JvmStatic
    fun bytesToLong(order: ByteOrder2, vararg bytes: Byte): Long {
        var value = 0L
        for (i in 0 until order.size) {
            value = value or ((bytes[i].toLong() and 0xFF) shl (8 * i))
        }
        if (order.signed) {
            val shift = 64 - 8 * order.size
            value = (value shl shift) shr shift
        }
        return value
    }

    /** An IEEE-754 float from four little-endian bytes. */
    @JvmStatic
    fun bytesToFloat(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Float =
        java.lang.Float.intBitsToFloat(bytesToLong(ByteOrder2.UNSIGNED_32, b0, b1, b2, b3).toInt())

    /** A satellite id: the system's code letter followed by the satellite number, e.g. "G12". */
    @JvmStatic
    fun buildCodeLetter(code: Byte, svId: Byte): String =
        (code.toInt() and 0xFF).toChar().toString() + (svId.toInt() and 0xFF)

    /**
     * The body of a successful device reply; any other reply throws a plain Exception (not an
     * IOException: callers count only those as network failures) whose message starts with
     * "HTTP <code>" followed by the error body.
     */
    @JvmStatic
    fun handleDeviceResponse(response: Response<DeviceHttpResponse>, serial: String?): DeviceHttpResponse {
        val body = response.body()
        if (response.isSuccessful && body != null) return body
        val error = try { response.errorBody()?.string() } catch (_: IOException) { null }
        throw Exception("HTTP " + response.code() + " " + (error ?: response.message()))
    }

    @JvmStatic
    fun parseResponse(response: Response<DeviceHttpResponse>, serial: String?): DeviceHttpResponse =
        handleDeviceResponse(response, serial)

    /** UNKNOWN when [endDate] is missing or not an ISO date (yyyy-MM-dd), else by today's date. */
    @JvmStatic
    fun getExpiryStatus(endDate: String?): ExpiryStatus {
        val date = try { LocalDate.parse(endDate?.trim()?.take(10)) } catch (_: Exception) { null }
        return when {
            date == null -> ExpiryStatus.UNKNOWN
            date.isBefore(LocalDate.now()) -> ExpiryStatus.EXPIRED
            else -> ExpiryStatus.ACTIVE
        }
    }

    /** True when the module's subscription has ended, which turns the paid overlays off. */
    @JvmStatic
    fun isTypeAllowed(context: Context, endDate: String?): Boolean =
        getExpiryStatus(endDate) == ExpiryStatus.EXPIRED

    enum class ExpiryStatus { UNKNOWN, ACTIVE, EXPIRED }
}

// The same helpers as extension and plain functions, under the names callers import.

fun Context.getPrefString(key: String, defValue: String?): String? = DeviceHelper.getPrefString(this, key, defValue)

fun Context.putPrefString(key: String, value: String?) = DeviceHelper.putPrefString(this, key, value)

fun Context.getPrefBoolean(key: String, defValue: Boolean): Boolean = DeviceHelper.getPrefBoolean(this, key, defValue)

fun Context.putPrefBoolean(key: String, value: Boolean) = DeviceHelper.putPrefBoolean(this, key, value)

@JvmName("putPrefStringPlain")
fun putPrefString(context: Context, key: String, value: String?) = DeviceHelper.putPrefString(context, key, value)

@JvmName("getPrefBooleanPlain")
fun getPrefBoolean(context: Context, key: String, defValue: Boolean): Boolean =
    DeviceHelper.getPrefBoolean(context, key, defValue)

@JvmName("putPrefBooleanPlain")
fun putPrefBoolean(context: Context, key: String, value: Boolean) = DeviceHelper.putPrefBoolean(context, key, value)
