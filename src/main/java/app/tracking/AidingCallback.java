/*
 * Callback told whether a submitted position was confirmed: on success it logs the fix
 * coordinates, accuracy and origin and records the accuracy in the startup timeline; otherwise it
 * logs a warning.
 */
package app.tracking;

import app.log.Logger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AidingCallback implements Function1<Boolean, Unit> {
    public final LastLocation fix;
    public final float accuracy;

    public AidingCallback(LastLocation fix, float accuracy) {
        this.fix = fix;
        this.accuracy = accuracy;
    }

    @Override
    public final Unit invoke(Boolean ok) {
        if (ok) {
            Logger.instance.info("PositionAiding: позиция подана: %.5f, %.5f ±%.0f м (%s)", fix.lat, fix.lon, accuracy, fix.origin);
            // The lock covers both the active check and the write, so accuracy is stored only
            // while the timeline is active.
            synchronized (StartupTimeline.lock) {
                if (StartupTimeline.active) {
                    StartupTimeline.position = accuracy;
                }
            }
        } else {
            Logger.instance.warn("PositionAiding: подача позиции не подтверждена модулем");
        }
        return Unit.INSTANCE;
    }
}
