/*
 * Immutable value holding an enabled flag and two ints, with equality and hashing over all three
 * fields. toString joins decoded text constants with the field values and ends with ')'.
 */
package app.usb;

import app.debuglog.Utils;
import app.setup.BooleanToString;
import app.strings.StringDecoder;

public final class DisplayOptions {

    public final int firstValue;

    public final boolean enabled;

    public final int secondValue;

    /**
     * The constructor takes enabled first, unlike the field order, so positional callers must pass
     * the flag before the two ints.
     */
    public DisplayOptions(boolean enabled, int firstValue, int secondValue) {
        this.firstValue = firstValue;
        this.enabled = enabled;
        this.secondValue = secondValue;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DisplayOptions) {
                DisplayOptions displayOptions = (DisplayOptions) obj;
                return this.firstValue == displayOptions.firstValue
                        && this.enabled == displayOptions.enabled
                        && this.secondValue == displayOptions.secondValue;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are combined with multiplier 31. For firstValue 2, enabled true (hash 1231) and
        // secondValue 3, the result is (62 + 1231) * 31 + 3 = 40086.
        return ((this.firstValue * 31) + Boolean.valueOf(this.enabled).hashCode()) * 31
                + this.secondValue;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode(-8854433655267277763L));
        Utils.appendIntAndDecoded(sb, this.firstValue, -8854433754051525571L);
        BooleanToString.appendBooleanAndDecoded(sb, this.enabled, -8854433779821329347L);
        return Utils.appendIntAndClose(sb, this.secondValue, ')');
    }
}
