/*
 * Holds two mutable booleans, active and enabled, both starting false.
 */
package app.setup;

public final class ToggleFlags {
    public boolean isActive;
    public boolean isEnabled;
}
