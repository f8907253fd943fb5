/*
 * Two StatusUtils constants, ON and OFF; with no equals override they are told apart by identity
 * only.
 */
package app.tracking;

import app.status.StatusUtils;

public final class OnOffState extends StatusUtils {
    public static final OnOffState ON = new OnOffState();
    public static final OnOffState OFF = new OnOffState();

    public OnOffState() {
        super(0);
    }
}
