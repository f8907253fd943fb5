/*
 * Defines one shared Preset instance; it carries the same "preset:antispoof" tag as
 * AntispoofPreset but is a distinct class.
 */
package app.sources;

import app.preset.Preset;

public final class AntispoofTertiaryPreset extends Preset {
    public static final AntispoofTertiaryPreset INSTANCE = new AntispoofTertiaryPreset("preset:antispoof");

    public AntispoofTertiaryPreset(Object o) {
        super(o);
    }
}
