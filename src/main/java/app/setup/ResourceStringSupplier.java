/*
 * When invoked, returns one value chosen by index from the activity's resources. Index 4 yields
 * the screen density as a Float. Every other index yields a resolved color int from a fixed color
 * resource, and any index outside 0..9 falls back to the default case. Results are returned boxed
 * as Object because the interface is untyped.
 */
package app.setup;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;

import org.velneno.hwgps.SetupActivity;

public final class ResourceStringSupplier implements Function0 {
    public final int index;
    public final SetupActivity activity;

    public ResourceStringSupplier(SetupActivity setupActivity, int i) {
        this.index = i;
        this.activity = setupActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.index;
        SetupActivity setupActivity = this.activity;
        switch (i) {
            case 0:
                // ContextCompat.getColor returns a packed ARGB int, which the Object return boxes
                // to Integer.
                return ContextCompat.getColor(setupActivity, 2131100488);
            case 1:
                return ContextCompat.getColor(setupActivity, 2131100484);
            case 2:
                return ContextCompat.getColor(setupActivity, 2131100483);
            case 3:
                return ContextCompat.getColor(setupActivity, 2131100487);
            case 4:
                // density is the pixels-per-dp factor; e.g. 2.0 on a screen where 1 dp spans 2 px.
                return Float.valueOf(setupActivity.getResources().getDisplayMetrics().density);
            case 5:
                return ContextCompat.getColor(setupActivity, 2131100482);
            case 6:
                return ContextCompat.getColor(setupActivity, 2131100481);
            case 7:
                return ContextCompat.getColor(setupActivity, 2131100490);
            case 8:
                return ContextCompat.getColor(setupActivity, 2131100489);
            case 9:
                return ContextCompat.getColor(setupActivity, 2131100485);
            default:
                return ContextCompat.getColor(setupActivity, 2131100486);
        }
    }
}
