/*
 * Robolectric tests of DeviceHelper that call its helpers directly. They cover little-endian
 * decoding of frame fields, preference helpers that share one file, a failed device reply and
 * address validation.
 */
package app.setup

import android.content.Context
import org.robolectric.RuntimeEnvironment
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DeviceHelperTest {

    /**
     * Lets bytes above 0x7F be written as plain ints; for example, 0xE8 becomes -24.
     */
    private fun b(vararg v: Int) = v.map { it.toByte() }.toByteArray()

    @Test
    fun frameFieldsAreLittleEndian() {
        // 2024 = 0x07E8 arrives low byte first, as in the PVT year field.
        assertEquals(2024L, DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_16, *b(0xE8, 0x07)))
        // The bytes FE FF form 0xFFFE, which reads as -2 when signed 16-bit and as 65534 with
        // UNSIGNED_SHORT.
        assertEquals(-2L, DeviceHelper.bytesToLong(ByteOrder2.SIGNED_16, *b(0xFE, 0xFF)))
        assertEquals(65534L, DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_SHORT, *b(0xFE, 0xFF)))
        // 557_512_345 * 1e-7 degrees, and its negative.
        assertEquals(557_512_345L, DeviceHelper.bytesToLong(ByteOrder2.SIGNED_32, *b(0x99, 0xF6, 0x3A, 0x21)))
        assertEquals(-557_512_345L, DeviceHelper.bytesToLong(ByteOrder2.SIGNED_INT, *b(0x67, 0x09, 0xC5, 0xDE)))
        // Four 0xFF bytes stay positive, 4294967295, because the result is a Long.
        assertEquals(4_294_967_295L, DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, *b(0xFF, 0xFF, 0xFF, 0xFF)))
        // The bytes 00 00 80 3F, read low byte first, form 0x3F800000, the IEEE 754
        // single-precision bit pattern for 1.0.
        assertEquals(1.0f, DeviceHelper.bytesToFloat(0, 0, 0x80.toByte(), 0x3F), 0f)
        // The letter byte 'G' and the number 12 join into "G12".
        assertEquals("G12", DeviceHelper.buildCodeLetter('G'.code.toByte(), 12))
    }

    @Test
    fun everyPrefHelperSharesTheDefaultFile() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        ctx.putPrefString("mode", "USB")
        putPrefBoolean(ctx, "flag", true)
        assertEquals("USB", DeviceHelper.getString(ctx, "mode", null))
        assertTrue(DeviceHelper.getBoolean(ctx, "flag", false))
        // Reading the same key through PrefsNames.open shows that the helpers write to that file.
        assertEquals("USB", app.prefs.PrefsNames.open(ctx).getString("mode", null))
    }

    @Test
    fun failedDeviceReplyThrowsWithItsHttpCode() {
        try {
            // A 503 reply must throw an exception that is not an IOException and whose message
            // starts with "HTTP 503".
            DeviceHelper.handleDeviceResponse(Response.error(503, "busy".toResponseBody(null)), "SN1")
            fail()
        } catch (e: Exception) {
            assertFalse(e is IOException)
            assertTrue(e.message!!.startsWith("HTTP 503"))
        }
        // Five octets are rejected, while six lowercase hex octets are accepted.
        assertFalse(DeviceHelper.isValidAddress("00:11:22:33:44"))
        assertTrue(DeviceHelper.isValidAddress("aa:bb:cc:dd:ee:ff"))
    }
}
