package app.tracking;

public interface SampleListener {

    /**
     * The only method; it receives one UpdatesSnapshot per call.
     */
    public void onSample(UpdatesSnapshot snapshot);
}
