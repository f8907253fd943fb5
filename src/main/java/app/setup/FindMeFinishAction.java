/*
 * Finishes the held activity when invoked. Mode 0 finishes it directly, while any other mode first
 * calls setDialog(null) and then finishes.
 */
package app.setup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.velneno.hwgps.FindMeActivity;

public final class FindMeFinishAction implements Function0<Unit> {
    public final int mode;
    public final FindMeActivity activity;

    public FindMeFinishAction(FindMeActivity findMeActivity, int i) {
        this.mode = i;
        this.activity = findMeActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        int i = this.mode;
        FindMeActivity findMeActivity = this.activity;
        // Only 0 is told apart here; every nonzero mode takes the same default branch.
        switch (i) {
            case 0:
                findMeActivity.finish();
                return Unit.INSTANCE;
            default:
                findMeActivity.setDialog(null);
                findMeActivity.finish();
                return Unit.INSTANCE;
        }
    }
}
