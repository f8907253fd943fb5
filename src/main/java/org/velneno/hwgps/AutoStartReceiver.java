/*
 * Starts the worker service as a foreground service whenever any broadcast reaches this receiver,
 * unless an earlier broadcast already started it. The static started flag is shared by every
 * instance and set only after the start succeeds, so a failed start is tried again on the next
 * broadcast.
 */
package org.velneno.hwgps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class AutoStartReceiver extends BroadcastReceiver {

    // Set once the worker service has been started, so later broadcasts don't start it again.
    public static boolean started;
    public final String tag = "AutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent;
        ComponentName name;
        Log.i(tag, "=========================================HW GPS AutoStartReceiver=========================================" + intent);
        if (!started) {
            serviceIntent = new Intent(context, WorkerService.class);
            // Sets the component again by class name, naming the same class as the constructor's
            // argument.
            serviceIntent.setComponent(new ComponentName(context, "org.velneno.hwgps.WorkerService"));
            name = context.startForegroundService(serviceIntent);
            // Android returns null when the service cannot be found, so started stays false here.
            if (name == null) {
                Log.i(tag, "=========================================HW GPS AutoStartReceiver NOT STARTED=========================================");
            } else {
                started = true;
                Log.i(tag, name.toString());
                Log.i(tag, "=========================================HW GPS AutoStartReceiver STARTED=========================================");
            }
            Log.i(tag, context.toString());
        }
    }
}
