/*
 * Defines one shared Preset instance; it carries the same "preset:antispoof" tag as
 * AntispoofPreset but is a distinct class.
 */
package app.sources;

import app.preset.Preset;

public final class AntispoofResyncPreset extends Preset {
    public static final AntispoofResyncPreset INSTANCE = new AntispoofResyncPreset("preset:antispoof");

    public AntispoofResyncPreset(Object o) {
        super(o);
    }
}
