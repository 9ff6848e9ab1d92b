/*
 * Callback for work that goes ahead only after a confirmation.
 */
package common;

/**
 * An action that runs once the user or the caller has confirmed it.
 */
public interface ConfirmAction {
    void run();
}
