/*
 * Kotlin Function0 whose behaviour is chosen by $r8$classId, always acting on one
 * BluetoothGpsConnection. Ids 1 and 3 enqueue a BluetoothCommand with an empty payload,
 * CONFIG_REREAD as both command types and false for the flag, then return Unit. The two differ
 * only in the LambdaFunction they pass, 12 or 13. Every other id returns a Boolean that is true
 * only when getStarted() is true and connected is set.
 */
package app.usb;

import app.device.model.BluetoothCommand;
import app.device.model.CommandType2;
import app.tracking.LambdaFunction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ConfigFlagTask2 implements Function0 {

    public final int $r8$classId;
    public final BluetoothGpsConnection this$0;

    public ConfigFlagTask2(BluetoothGpsConnection bluetoothGpsConnection, int i) {
        this.$r8$classId = i;
        this.this$0 = bluetoothGpsConnection;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.$r8$classId;
        boolean z = false;
        BluetoothGpsConnection bluetoothGpsConnection = this.this$0;
        switch (i) {
            case 0:
                // getStarted() is always called first, and the connected field is read only when
                // it returns true.
                if (bluetoothGpsConnection.getStarted() && bluetoothGpsConnection.connected) {
                    z = true;
                }
                return Boolean.valueOf(z);
            case 1:
                // The command has no payload bytes; the LambdaFunction passed with it is the only
                // difference from the id 3 branch.
                bluetoothGpsConnection.enqueueCommand(
                        new BluetoothCommand(
                                new byte[0],
                                CommandType2.CONFIG_REREAD,
                                CommandType2.CONFIG_REREAD,
                                false,
                                new LambdaFunction(12)));
                return Unit.INSTANCE;
            case 2:
                if (bluetoothGpsConnection.getStarted() && bluetoothGpsConnection.connected) {
                    z = true;
                }
                return Boolean.valueOf(z);
            case 3:
                bluetoothGpsConnection.enqueueCommand(
                        new BluetoothCommand(
                                new byte[0],
                                CommandType2.CONFIG_REREAD,
                                CommandType2.CONFIG_REREAD,
                                false,
                                new LambdaFunction(13)));
                return Unit.INSTANCE;
            case 4:
                if (bluetoothGpsConnection.getStarted() && bluetoothGpsConnection.connected) {
                    z = true;
                }
                return Boolean.valueOf(z);
            // Ids 0, 2 and 4, and any value outside 0 to 4, all give this same result.
            default:
                if (bluetoothGpsConnection.getStarted() && bluetoothGpsConnection.connected) {
                    z = true;
                }
                return Boolean.valueOf(z);
        }
    }
}
