/*
 * Timeout task for one request: when run, it acts only if the pending request's count still equals
 * requestId, then logs a timeout, cancels that request and resets the tracker.
 */
package app.tracking;

import app.buffer.BufferHolder;

public final class MenuClickListener implements Runnable {
    public final int requestId;
    public MenuClickListener(int requestId) {
        this.requestId = requestId;
    }
    @Override
    public void run() {
        BufferHolder request = FindMeLauncher.pendingRequest;
        if (request == null) return;
        if (request.count != this.requestId) return;
        SpoofDetector.INSTANCE.logMessage("map:timeout");
        FindMeLauncher.cancelRequest(this.requestId);
        LocationTracker.reset();
    }
}
