/*
 * Serializable theme settings stored inside AppSettings; the four colours start at 0 until set.
 */
package core;

import java.io.Serializable;

/**
 * How the clock screen is drawn: its background theme, colours and alphas.
 */
public class ThemeSettings implements Serializable {
    public String key = "sunrise";
    public boolean textShadow = true;
    public boolean customBackground = false;
    /**
     * Both alphas default to 1f, fully opaque.
     */
    public float infoAlpha = 1f;
    public float offAlpha = 1f;
    public int primaryColor;
    public int secondaryColor;
    public int accentColor;
    public int textColor;
}
