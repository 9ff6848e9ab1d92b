/*
 * Lets billing helpers ask a settings screen to redraw itself through refresh.
 */
package billing;

/**
 * What the billing helpers call back on a settings screen.
 */
public interface SettingsCallbacks {
    void refresh();
}
