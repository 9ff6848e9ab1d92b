// Stand-in for the ad service's AdCallback: the answer to a load.
package adapi;

public interface AdCallback {
    void onResult(AdState state, boolean adConsent, boolean onFailed);
}
