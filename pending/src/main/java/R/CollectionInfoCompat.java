/*
 * Holds one object that serves either as a monitor or as a wrapped platform CollectionItemInfo;
 * obtainInfo builds the latter, and syncBarrier blocks until no other thread holds the monitor.
 */
package R;

import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import callbacks.GearDirection;

public final class CollectionInfoCompat {
    public static CollectionInfoCompat cache;
    public final Object lock;

    public CollectionInfoCompat(Object lock) {
        this.lock = lock;
    }

    public CollectionInfoCompat() {
        this.lock = new Object();
        Handler handler = new Handler(Looper.getMainLooper(), new GearDirection(this, 2));
    }

    public static CollectionInfoCompat obtainInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {
        // The heading flag is always passed as false; only position, spans and selection vary.
        return new CollectionInfoCompat(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }

    public void syncBarrier() {
        synchronized(this.lock) {
            return;
        }
    }
}
