/*
 * Defines one shared Preset instance, INSTANCE, built with the tag "preset:all".
 */
package app.sources;

import app.preset.Preset;

public final class AllPreset extends Preset {
    public static final AllPreset INSTANCE = new AllPreset("preset:all");

    public AllPreset(Object o) {
        super(o);
    }
}
