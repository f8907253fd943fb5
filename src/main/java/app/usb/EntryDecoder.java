/*
 * Kotlin Function1 that maps an entry index to a style record read from a byte array laid out in
 * 4-byte entries. Id 0 builds a MarkerStyle and every other id builds a PathStyle. Each passes one
 * byte, a code letter built from two bytes, and a one-character string.
 */
package app.usb;

import app.device.model.MarkerStyle;
import app.device.model.PathStyle;
import app.setup.DeviceHelper;

import kotlin.jvm.functions.Function1;

public final class EntryDecoder implements Function1 {
    public final int $r8$classId;
    public final byte[] $bytes;

    public EntryDecoder(byte[] bArr, int i) {
        this.$r8$classId = i;
        this.$bytes = bArr;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.$r8$classId;
        int intValue = ((Integer) obj).intValue();
        switch (i) {
            case 0:
                // Entry 2 starts at offset 8, so reads bytes 11 and 12 for the code letter, 13 for
                // the first argument and 14 for the character. An index past the array's end
                // throws ArrayIndexOutOfBoundsException.
                int i2 = intValue * 4;
                byte[] bArr = this.$bytes;
                // the byte is sign-extended to 16 bits before becoming a char
                return new MarkerStyle(
                        bArr[i2 + 5],
                        DeviceHelper.buildCodeLetter(bArr[i2 + 3], bArr[i2 + 4]),
                        String.valueOf((char) ((short) bArr[i2 + 6] & 0xffff)));
            default:
                // Same 4-byte stride, but every offset is one lower than in the MarkerStyle
                // branch: entry 2 reads bytes 10 and 11, then 12, then 13.
                int i3 = intValue * 4;
                byte[] bArr2 = this.$bytes;
                return new PathStyle(
                        bArr2[i3 + 4],
                        DeviceHelper.buildCodeLetter(bArr2[i3 + 2], bArr2[i3 + 3]),
                        String.valueOf((char) ((short) bArr2[i3 + 5] & 0xffff)));
        }
    }
}
