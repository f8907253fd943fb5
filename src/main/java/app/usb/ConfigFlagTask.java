/*
 * Kotlin Function0 whose behaviour is chosen by $r8$classId, always acting on one
 * UsbSerialMonitor. Ids 1 and 3 enqueue a BluetoothCommand with an empty payload, CONFIG_REREAD as
 * both command types and false for the flag, then return Unit. The two differ only in the
 * LambdaFunction they pass, 20 or 19. Every other id returns a Boolean telling whether the monitor
 * is running and getActive() is true.
 */
package app.usb;

import app.device.model.BluetoothCommand;
import app.device.model.CommandType2;
import app.tracking.LambdaFunction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ConfigFlagTask implements Function0 {

    public final int $r8$classId;
    public final UsbSerialMonitor this$0;

    public ConfigFlagTask(UsbSerialMonitor usbSerialMonitor, int i) {
        this.$r8$classId = i;
        this.this$0 = usbSerialMonitor;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.$r8$classId;
        boolean z = false;
        UsbSerialMonitor usbSerialMonitor = this.this$0;
        switch (i) {
            case 0:
                // The && short-circuits, so getActive() is not called while running is false.
                if (usbSerialMonitor.running && usbSerialMonitor.getActive()) {
                    z = true;
                }
                return Boolean.valueOf(z);
            case 1:
                // The empty byte array means the command carries no payload bytes; only its types
                // and callback differ from an empty command.
                usbSerialMonitor.enqueueCommand(
                        new BluetoothCommand(
                                new byte[0],
                                CommandType2.CONFIG_REREAD,
                                CommandType2.CONFIG_REREAD,
                                false,
                                new LambdaFunction(20)));
                return Unit.INSTANCE;
            case 2:
                if (usbSerialMonitor.running && usbSerialMonitor.getActive()) {
                    z = true;
                }
                return Boolean.valueOf(z);
            case 3:
                usbSerialMonitor.enqueueCommand(
                        new BluetoothCommand(
                                new byte[0],
                                CommandType2.CONFIG_REREAD,
                                CommandType2.CONFIG_REREAD,
                                false,
                                new LambdaFunction(19)));
                return Unit.INSTANCE;
            case 4:
                if (usbSerialMonitor.running && usbSerialMonitor.getActive()) {
                    z = true;
                }
                return Boolean.valueOf(z);
            // Ids 0, 2 and 4, and any value outside 0 to 4, all end up with this same check.
            default:
                if (usbSerialMonitor.running && usbSerialMonitor.getActive()) {
                    z = true;
                }
                return Boolean.valueOf(z);
        }
    }
}
