package app.settings;

// Holder for the lookup tables the compiler generates for enum switches.
public abstract class SwitchMaps {
}
