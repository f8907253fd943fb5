/*
 * Immutable holder for four corner treatments, one per corner, plus one shared SizeValue of zero.
 */
package app.view;

import app.shape.CallbackAdapter;
import app.shape.SizeValue;

public final class CornerTreatments {

    public static final SizeValue zeroCorner = new SizeValue(0.0f);

    public final CallbackAdapter topLeftCorner;

    public final CallbackAdapter topRightCorner;

    public final CallbackAdapter bottomLeftCorner;

    public final CallbackAdapter bottomRightCorner;

    /**
     * The parameter order is top-left, bottom-right, top-right, bottom-left, which differs from
     * the field order, so callers must pass arguments in exactly this sequence.
     */
    public CornerTreatments(CallbackAdapter topLeftCorner,
            CallbackAdapter bottomRightCorner,
            CallbackAdapter topRightCorner,
            CallbackAdapter bottomLeftCorner) {
        this.topLeftCorner = topLeftCorner;
        this.topRightCorner = topRightCorner;
        this.bottomLeftCorner = bottomLeftCorner;
        this.bottomRightCorner = bottomRightCorner;
    }
}
