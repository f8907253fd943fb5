/*
 * Six fixed Status constants; with no fields and no equals override, each one is distinct and
 * compared by identity.
 */
package app.tracking;

public final class SimpleStatus extends Status {
    public static final SimpleStatus ON = new SimpleStatus();
    public static final SimpleStatus OFF = new SimpleStatus();
    public static final SimpleStatus IDLE = new SimpleStatus();
    public static final SimpleStatus BUSY = new SimpleStatus();
    public static final SimpleStatus ERROR = new SimpleStatus();
    public static final SimpleStatus DONE = new SimpleStatus();
}
