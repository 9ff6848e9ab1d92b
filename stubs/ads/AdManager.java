// Stand-in for the ad service's AdManager: a load answers at once with a new AdState and the
// consent the stand-in holds, which is given until revokeConsent is called.
package ads;

import android.app.Activity;
import android.content.Context;

import adapi.AdCallback;
import adapi.AdState;

public class AdManager {
    static boolean consent = true;

    public static void revokeConsent() {
        consent = false;
    }

    public void load(AdCallback callback, Activity activity, Context context, Activity host, String placement, boolean showBanner, boolean preload) {
        callback.onResult(new AdState(System.currentTimeMillis()), consent, false);
    }
}
