/*
 * Immutable result of one cycle: whether the local source was selected, whether it was actually
 * used, and whether the cycle succeeded. NetworkStateTracker records these and reads them back.
 */
package app.phone;

public final class CycleState {
    public final boolean selectedLocal;
    public final boolean actualLocal;
    public final boolean ok;

    public CycleState(boolean selectedLocal, boolean actualLocal, boolean ok) {
        this.selectedLocal = selectedLocal;
        this.actualLocal = actualLocal;
        this.ok = ok;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CycleState)) {
            return false;
        }
        CycleState cycleState = (CycleState) obj;
        if (this.selectedLocal != cycleState.selectedLocal) {
            return false;
        }
        if (this.actualLocal != cycleState.actualLocal) {
            return false;
        }
        return this.ok == cycleState.ok;
    }

    /**
     * Combines the three flags using Boolean's 1231/1237 hashes and a multiplier of 31; with all
     * three true this gives (1231*31+1231)*31+1231 = 1222383. It agrees with equals, which
     * compares the same three flags.
     */
    @Override
    public final int hashCode() {
        int hash;
        int okHash = 1231;
        if (this.selectedLocal) {
            hash = 1231;
        } else {
            hash = 1237;
        }
        int partial = hash * 31;
        if (this.actualLocal) {
            hash = 1231;
        } else {
            hash = 1237;
        }
        hash = (partial + hash) * 31;
        if (!this.ok) {
            okHash = 1237;
        }
        return hash + okHash;
    }

    /**
     * Yields text such as Cycle(selectedLocal=true, actualLocal=false, ok=true); the last value
     * and the closing bracket are added by appendAndClose.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Cycle(selectedLocal=");
        sb.append(this.selectedLocal);
        sb.append(", actualLocal=");
        sb.append(this.actualLocal);
        sb.append(", ok=");
        return app.debuglog.Utils.appendAndClose(sb, this.ok, ')');
    }
}
