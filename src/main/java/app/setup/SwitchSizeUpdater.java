/*
 * When run, sets a frame's minimum width and height from the switch's size times the spec's switch
 * scale. The width gets an extra 8 dp on top of the scaled value.
 */
package app.setup;

import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import app.hints.SettingsSpec;

public final class SwitchSizeUpdater implements Runnable {
    public final float density;
    public final FrameLayout frame;
    public final SettingsSpec sizing;
    public final SwitchCompat switchView;

    public SwitchSizeUpdater(SwitchCompat switchCompat, FrameLayout frameLayout, SettingsSpec settingsSpec, float f) {
        this.switchView = switchCompat;
        this.frame = frameLayout;
        this.sizing = settingsSpec;
        this.density = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SwitchCompat switchCompat = this.switchView;
        // Until the switch is laid out, fall back to a default size in dp
        int width = switchCompat.getWidth();
        // A width of 0 counts as not yet measured and gives 56 dp instead; height falls back to 34
        // dp the same way.
        Integer measuredWidth = width > 0 ? Integer.valueOf(width) : null;
        float f = this.density;
        int switchWidth = measuredWidth != null ? measuredWidth.intValue() : (int) (56 * f);
        int height = switchCompat.getHeight();
        Integer measuredHeight = height > 0 ? Integer.valueOf(height) : null;
        int switchHeight = measuredHeight != null ? measuredHeight.intValue() : (int) (34 * f);
        SettingsSpec settingsSpec = this.sizing;
        // Each term is truncated to int on its own. E.g. with density 2, an unmeasured switch and
        // scale 1.5, the width is 112 px scaled to 168 plus 16, giving 184, and the height is
        // 68×1.5, giving 102.
        int minWidth = (int) (switchWidth * settingsSpec.getSwitchScale()) + (int) (8 * f);
        FrameLayout frameLayout = this.frame;
        frameLayout.setMinimumWidth(minWidth);
        frameLayout.setMinimumHeight((int) (switchHeight * settingsSpec.getSwitchScale()));
    }
}
