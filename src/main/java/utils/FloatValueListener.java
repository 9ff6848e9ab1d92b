/*
 * Receives the number parsed when showNumberInput's dialog is confirmed with OK.
 */
package utils;

public interface FloatValueListener {
    void onValue(float value);
}
