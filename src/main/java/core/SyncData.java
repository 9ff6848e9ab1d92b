/*
 * Holds one timestamp of the last background sync.
 */
package core;

/**
 * When the last background sync ran.
 */
public class SyncData {
    public long lastSync;
}
