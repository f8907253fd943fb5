/*
 * Debounces two boolean inputs and returns a Transition only when enough consecutive readings
 * confirm a change.
 */
package app.tracking;

public final class DropDetector {
    public int downCount;
    public boolean wentDown;
    public int upCount;
    public boolean cameBackPending;

    /**
     * Example: isDown twice sets wentDown (first time returns NONE); isUp three times returns
     * WENT_DOWN and sets cameBackPending; isDown twice more returns CAME_BACK. isDown wins when
     * both flags are true; with neither true, nothing changes.
     */
    public Transition update(boolean isUp, boolean isDown) {
        if (isDown) {
            this.downCount = 0;
            int i = this.upCount + 1;
            this.upCount = i;
            if (!this.wentDown && i >= 2) {
                this.wentDown = true;
                if (this.cameBackPending) {
                    this.cameBackPending = false;
                    return Transition.CAME_BACK;
                }
            }
        } else if (isUp) {
            this.upCount = 0;
            int i2 = this.downCount + 1;
            this.downCount = i2;
            if (this.wentDown && i2 >= 3) {
                this.wentDown = false;
                this.cameBackPending = true;
                return Transition.WENT_DOWN;
            }
        }
        return Transition.NONE;
    }
}
