package app.tracking;

public interface SampleListener {

    /**
     * Receives one UpdatesSnapshot per call.
     */
    public void onSample(UpdatesSnapshot snapshot);

    /** The app and firmware versions on offer whose release notes can be shown; null when none. */
    default void onReleaseNotes(org.velneno.hwgps.model.Version app, org.velneno.hwgps.model.Version firmware) {
    }
}
