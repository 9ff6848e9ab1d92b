// Stand-in for the ad service's AdManager: a load answers at once with a new AdState and the
// user's consent, which is given until revokeConsent is called (kept in the app's storage).
package ads;

import android.app.Activity;
import android.content.Context;

import adapi.AdCallback;
import adapi.AdState;

public class AdManager {
    static final String STORE = "ad_consent";

    public static void revokeConsent(Context context) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean("revoked", true).apply();
    }

    public void load(AdCallback callback, Activity activity, Context context, Activity host, String placement, boolean showBanner, boolean preload) {
        boolean consent = !context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean("revoked", false);
        callback.onResult(new AdState(System.currentTimeMillis()), consent, false);
    }
}
