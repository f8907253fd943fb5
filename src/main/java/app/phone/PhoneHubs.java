/*
 * Holds one process-wide PhoneObservationHub, created when the class initializes.
 */
package app.phone;

public abstract class PhoneHubs {
    public static final PhoneObservationHub hub = new PhoneObservationHub();
}
