/*
 * Fills, once when the class loads, an int table that maps each EventType position to a case
 * number from 1 to 3, and publishes it in the one static field.
 */
package app.tracking;

// Ordinal-to-case tables for switches over EventType and Liveness.
public abstract class EnumMappings {
    /**
     * Index is an EventType position; an entry of 0 means no case number was set for that
     * position.
     */
    public static final int[] $SwitchMap$app$tracking$EventType;

    static {
        int[] eventTypeMap = new int[EventType.values().length];
        // Each store has its own try that swallows NoSuchFieldError, so a missing constant leaves
        // only its own slot at 0 instead of failing class initialisation.
        try {
            eventTypeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            EventType none = EventType.NONE;
            eventTypeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            EventType none = EventType.NONE;
            eventTypeMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        int[] livenessMap = new int[Liveness.values().length];
        try {
            livenessMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            Liveness alive = Liveness.ALIVE;
            livenessMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            Liveness alive = Liveness.ALIVE;
            livenessMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            Liveness alive = Liveness.ALIVE;
            livenessMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$tracking$EventType = eventTypeMap;
    }
}
