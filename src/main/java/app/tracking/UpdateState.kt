package app.tracking

/**
 * Base of the HW Fusion install states (FusionInstallState; NotInstalledState and
 * ActionClickListener's two instances are kinds of it).
 */
abstract class UpdateState
