/*
 * Defines one shared Preset instance; it carries the same "preset:antispoof" tag as
 * AntispoofPreset but is a distinct class.
 */
package app.sources;

import app.preset.Preset;

public final class AntispoofSecondaryPreset extends Preset {
    public static final AntispoofSecondaryPreset INSTANCE = new AntispoofSecondaryPreset("preset:antispoof");

    public AntispoofSecondaryPreset(Object o) {
        super(o);
    }
}
