/*
 * Defines one shared Preset instance, INSTANCE, built with the tag "preset:antispoof".
 */
package app.sources;

import app.preset.Preset;

public final class AntispoofPreset extends Preset {
    public static final AntispoofPreset INSTANCE = new AntispoofPreset("preset:antispoof");

    public AntispoofPreset(Object o) {
        super(o);
    }
}
