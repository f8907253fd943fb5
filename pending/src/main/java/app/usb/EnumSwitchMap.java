/*
 * Holds one static int array, sized to the number of ConnectionState constants, in which only
 * index 5 is set to 1 and every other entry stays 0.
 */
package app.usb;

public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$app$usb$ConnectionState;

    // switch table over ConnectionState ordinals
    static {
        int[] values = new int[ConnectionState.values().length];
        try {
            ConnectionState state = ConnectionState.CONNECTED;
            values[5] = 1;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$usb$ConnectionState = values;
    }
}
