/*
 * Remembers the brightness in effect when a settings screen opened and keeps it across recreation
 * through saveState. Previews are applied to the window only, and applyBrightness puts the
 * original back.
 */
package display;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Holds the screen brightness (0-255) that the settings screen started with, so that a preview
 * shown on the window can be taken back.
 */
public class SettingsStore {
    private final Activity activity;
    private final int brightness;

    public SettingsStore(ContentResolver resolver, Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        if (savedInstanceState != null && savedInstanceState.containsKey("brightness")) {
            brightness = savedInstanceState.getInt("brightness");
        } else {
            // Falls back to 128 when the system setting is not found.
            brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        }
    }

    public void saveState(Bundle outState) {
        // The original value, not any preview, is saved, so recreation restores the starting
        // brightness.
        outState.putInt("brightness", brightness);
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Shows the given brightness on the window, without storing it.
     */
    public void setBrightness(int value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0-255 onto the window's 0-1 scale: 128 gives about 0.502.
        lp.screenBrightness = value / 255f;
        activity.getWindow().setAttributes(lp);
    }

    public void applyBrightness() {
        setBrightness(brightness);
    }
}
