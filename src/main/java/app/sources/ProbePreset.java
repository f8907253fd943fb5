package app.sources;

import app.preset.Preset;

public final class ProbePreset extends Preset {
    /**
     * One shared instance keyed by the string "preset:probe".
     */
    public static final ProbePreset INSTANCE = new ProbePreset("preset:probe");

    public ProbePreset(Object o) {
        super(o);
    }
}
