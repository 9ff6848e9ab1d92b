/*
 * A Serializable feature name, so it can be stored in settings and passed in intents.
 */
package common;

import java.io.Serializable;

/**
 * Names the feature a settings screen is opened for.
 */
public class ScreenTarget implements Serializable {
    public String name;

    public ScreenTarget(String name) {
        this.name = name;
    }
}
