// Stand-in for the ad service's AdState: when an ad was loaded, kept with the first alarm.
package adapi;

import java.io.Serializable;

public class AdState implements Serializable {
    public long loadedAt;

    public AdState(long loadedAt) {
        this.loadedAt = loadedAt;
    }
}
