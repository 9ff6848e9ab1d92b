/*
 * Callback that receives theme settings to apply.
 */
package core;

public interface ThemeCallback {
    void apply(ThemeSettings theme);
}
