/*
 * Two distinct shared instances, ON and OFF, of a field-less UpdateState subtype.
 */
package app.tracking;

public final class ActionClickListener extends UpdateState {
    public static final ActionClickListener ON = new ActionClickListener();
    public static final ActionClickListener OFF = new ActionClickListener();
}
