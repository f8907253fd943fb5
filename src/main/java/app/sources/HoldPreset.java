/*
 * Defines one shared Preset instance, INSTANCE, built with the tag "preset:hold".
 */
package app.sources;

import app.preset.Preset;

public final class HoldPreset extends Preset {
    public static final HoldPreset INSTANCE = new HoldPreset("preset:hold");

    public HoldPreset(Object o) {
        super(o);
    }
}
