/*
 * Callback that unlockFeature runs, with no arguments, only once premium is confirmed.
 */
package helpers;

public interface UnlockCallback {
    void onUnlocked();
}
