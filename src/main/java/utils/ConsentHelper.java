/*
 * Passes a request to revoke consent for the given activity straight to AdManager.
 */
package utils;

import android.app.Activity;

import ads.AdManager;

/**
 * The user's ad consent, held by the ad service.
 */
public class ConsentHelper {
    public static void revokeConsent(Activity activity) {
        AdManager.revokeConsent(activity);
    }
}
