/*
 * Checks how a stored speed-source key is normalized, and how stored dead-reckoning settings merge
 * with that source's profile: valid stored values replace the profile's, and invalid ones fall
 * back.
 */
package app.buffer

import app.prefs.PrefsNames
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarSourceConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sourceKeysNormalizeToKnownOnesAndUnknownFallsBackToEcarx() {
        assertEquals("gac", CarSourceRegistry.normalizeSourceKey("gac"))
        // Missing, blank, "auto" and unrecognized keys all normalize to the same default, and
        // profileFor gives an unrecognized key that default's profile.
        for (key in listOf(null, "", "auto", "tesla")) assertEquals("ecarx", CarSourceRegistry.normalizeSourceKey(key))
        assertEquals("Geely ECARX (Monjaro)", CarSourceRegistry.profileFor("tesla").label)
        // A stored "auto" is rewritten to the key it stands for.
        PrefsNames.open(app).edit().putString("dr_speed_source", "auto").commit()
        assertEquals("ecarx", CarInterfaceDetector.readSpeedSource(app))
        assertEquals("ecarx", PrefsNames.open(app).getString("dr_speed_source", null))
    }

    @Test
    fun storedPreferencesOverrideTheProfileOnlyWhenValid() {
        // prefs is an editor, not the preferences; the later puts go on this same editor, so its
        // second commit writes the source key again along with the new values.
        val prefs = PrefsNames.open(app).edit().putString("dr_speed_source", "fyt_hiworld")
        prefs.commit()
        // Nothing stored: the FYT profile as it is.
        assertEquals(
            EffectiveConfig(YawAxis.Y, true, Units.RADIANS, 1.1f, 1.006f, 0.1),
            loadEffectiveConfig(app),
        )
        // Bad scale and unknown units fall back (profile scale, Units.DEFAULT); valid ones win.
        prefs.putString("dr_yaw_scale", "0").putString("dr_speed_scale", "1.5")
            .putBoolean("dr_gyro_invert", false).putString("dr_gyro_axis", "X").putString("dr_gyro_units", "grad")
            .commit()
        // Yaw scale 0 is refused and keeps the profile's 1.1, while speed scale 1.5, invert false
        // and axis X replace the profile's values; DrSettings.load returns the same merged result
        // as loadEffectiveConfig.
        assertEquals(
            EffectiveConfig(YawAxis.X, false, Units.DEFAULT, 1.1f, 1.5f, 0.1),
            DrSettings.load(app),
        )
    }
}
