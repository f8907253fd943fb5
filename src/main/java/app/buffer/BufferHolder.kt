/*
 * Plays one of several unrelated roles chosen by kind, keeping its working value in the untyped
 * data field and a role-specific integer in count. Kind 0 collects incoming bytes in a 260-int
 * array, extracts checksummed frames that start with 0x5A 0xA5, and reports decoded speeds to
 * shared counters and the sensor hub. Kind 7 is a growable char buffer written by append and read
 * by toString, and kind 4 sets a bottom sheet's state when run as an accessibility command. Most
 * methods cast data without checking kind, so calling one on the wrong kind throws
 * ClassCastException.
 */
package app.buffer

import android.content.Intent
import android.view.View
import androidx.core.view.accessibility.AccessibilityViewCommand
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Collections
import kotlin.math.abs

class BufferHolder : AccessibilityViewCommand {
    // Selects which role this instance plays; the type held in data depends on it.
    var kind: Int = 0
    /**
     * Its meaning depends on kind: the fill level of the int buffer for kind 0 and of the char
     * buffer for kind 7, the sheet state for kind 4, and 1 for the singleton-list kinds.
     */
    @JvmField
    var count: Int = 0
    var data: Any? = null

    /**
     * The listener is not stored. 260 ints fit the largest frame, which is a length byte of 255
     * plus 5.
     */
    constructor(listener: FrameSink) {
        kind = 0
        data = IntArray(260)
    }

    /**
     * Kind 7 leaves data null, so a char array must be put into data before append or toString is
     * used. Any other kind gets count 1 and a one-element list holding null.
     */
    constructor(kind: Int) {
        this.kind = kind
        if (kind != 7) {
            count = 1
            data = Collections.singletonList(null)
        }
    }

    constructor(request: Intent, count: Int) {
        kind = 3
        this.count = count
        data = request
    }

    constructor(list: ArrayList<*>?) {
        kind = 2
        count = 0
        data = list
    }

    constructor(behavior: BottomSheetBehavior<*>?, count: Int) {
        kind = 4
        data = behavior
        this.count = count
    }

    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        (data as BottomSheetBehavior<*>).setState(this.count)
        return true
    }

    /**
     * Precondition: n is at most count. The remaining count - n entries move to the front, and
     * leftovers past the new count are ignored.
     */
    fun dropFirst(n: Int) {
        val arr = data as IntArray
        System.arraycopy(arr, n, arr, 0, count - n)
        count -= n
    }

    /**
     * Grows only when the array is not strictly larger than needed, to the larger of needed and
     * double used. Example: size 16, used 10 and extra 6 give needed 16, so the array grows to 20.
     */
    fun ensureCapacity(used: Int, extra: Int) {
        val needed = used + extra
        val h = data as CharArray
        if (h.size <= needed) {
            val cs = h.copyOf(needed.coerceAtLeast(used * 2))
            data = cs
        }
    }

    /**
     * Each byte is masked to 0..255 and appended, then the inner loop consumes every complete
     * frame the buffer holds. Bytes that cannot start a valid frame are dropped one at a time, so
     * no possible header is skipped.
     */
    fun feedBytes(bytes: IntArray?) {
        if (bytes == null) {
            return
        }
        for (b in bytes) {
            var `val` = (data as IntArray)
            val nextCount = count + 1
            count = nextCount
            `val`[nextCount - 1] = b and 0xFF
            while (true) {
                if (count <= 0) {
                    break
                }
                `val` = data as IntArray
                if (`val`[0] != 0x5A) {
                    dropFirst(1)
                    continue
                }
                if (count < 2) {
                    break
                }
                if (`val`[1] != 0xA5) {
                    dropFirst(1)
                    continue
                }
                if (count < 3) {
                    break
                }
                // Byte 2 is a length, and the frame is that length plus 5 bytes. For example,
                // length 3 gives 8 bytes with the checksum at index 7.
                val frameLen = `val`[2] + 5
                if (count < frameLen) {
                    break
                }
                // checksum: sum bytes from index 2 to frameLen-2 inclusive
                val checkIndex = frameLen - 1
                // Starting at -1 makes the expected value the low byte of the sum minus one, so
                // bytes summing to 0x110 expect 0x0F.
                var checksum = -1 // 0xFF
                for (i in 2 until checkIndex) {
                    checksum += `val`[i]
                }
                val expected = (checksum and 0xFF)
                if (expected != `val`[checkIndex]) {
                    // bad frame; shift one byte
                    val prevBad = FytHiworldConnection.badFrameCount
                    FytHiworldConnection.badFrameCount = prevBad + 1
                    dropFirst(1)
                    continue
                }
                // The frame is copied out before dropFirst shifts the buffer, because the shift
                // overwrites these positions.
                val frame = `val`.copyOf(frameLen)
                dropFirst(frameLen)
                val prev = FytHiworldConnection.framesCount
                FytHiworldConnection.framesCount = prev + 1
                // parse speed from frame
                val len = frame.size
                var speedKmh: Float? = null
                if (len >= 4) {
                    val cmd = frame[2]
                    val data2 = frame[3]
                    // With cmd 14 the frame is 19 bytes, and with cmd 12 it is 17 bytes, so
                    // indexes 9, 7 and 8 are always present.
                    if (data2 == 50 && cmd == 14) {
                        speedKmh = frame[9].toFloat()
                    } else if (data2 == 26 && cmd == 12) {
                        // This is a big-endian tenths value: bytes 0x01 and 0x2C give 300, which
                        // is 30.0 km/h.
                        speedKmh = ((frame[7] shl 8) or frame[8]) / 10.0f
                    }
                }
                val value = speedKmh
                if (value != null) {
                    val speedValue = value
                    val command = frame[3]
                    if (command == 50) {
                        FytHiworldConnection.s32Count++
                    } else {
                        FytHiworldConnection.s1aCount++
                    }
                    // Rejects infinite or negative readings after the counters were already
                    // bumped. The continue returns to the frame search, not to the next input
                    // byte.
                    if (abs(speedValue) > Float.MAX_VALUE || speedValue < 0.0f) {
                        continue
                    }
                    FytHiworldConnection.speedKmh = speedValue
                    FytHiworldConnection.lastCommand = command
                    speedValue.toString()
                    // Provide the reading to the CarSensorHub, converted from km/h to m/s.
                    val speedMs = speedValue / 3.6f
                    CarSensorHub.onSpeedUpdate(
                        "fyt_hiworld",
                        speedMs,
                        value
                    )
                }
            }
        }
    }

    /**
     * Works only for kind 7. Text is written at count after growing the array, so count always
     * marks the end of the written text.
     */
    fun append(text: String) {
        val len = text.length
        if (len == 0) return
        ensureCapacity(count, len)
        val h = data as CharArray
        text.toCharArray(h, count, 0, text.length)
        count += len
    }

    /**
     * For kind 7 only the first count chars are returned, ignoring spare capacity.
     */
    public override fun toString(): String {
        if (kind == 7) {
            return String(data as CharArray, 0, count)
        }
        return super.toString()
    }
}
