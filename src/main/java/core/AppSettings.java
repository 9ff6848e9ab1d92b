/*
 * Holds every setting in one Serializable object that AppUtils encodes into the "appSettings"
 * preference entry, falling back to defaults when decoding yields null. It also verifies stored
 * purchase records against a public key and prints its public fields as name=value lines.
 */
package core;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

import common.ScreenTarget;
import utils.AppUtils;

/**
 * All app settings; stored as one entry of the app's preferences.
 */
public class AppSettings implements Serializable {
    /**
     * Fixed feature names kept with the settings so they serialize along with them.
     */
    public ScreenTarget alarmTarget = new ScreenTarget("alarm");
    public ScreenTarget powerNapTarget = new ScreenTarget("powerNap");
    public ScreenTarget sleepTimerTarget = new ScreenTarget("sleepTimer");
    public ScreenTarget lampTarget = new ScreenTarget("lamp");
    public ScreenTarget backgroundTarget = new ScreenTarget("background");
    public ScreenTarget generalTarget = new ScreenTarget("general");
    public ScreenTarget nightModeTarget = new ScreenTarget("nightMode");
    public ScreenTarget weatherTarget = new ScreenTarget("weather");
    public ScreenTarget workoutTarget = new ScreenTarget("workout");
    public ScreenTarget countdownTarget = new ScreenTarget("countdown");

    public ThemeSettings theme = new ThemeSettings();
    public ClockInfo clockInfo = new ClockInfo();
    public boolean show24Hours = true;
    public float minAlpha = 0.1f;
    public int offBrightness = 255;
    public boolean osNotification = false;
    public boolean osNotificationSticky = false;
    public boolean autoHideButtons = false;
    public boolean lightUseBrightness = false;
    public boolean soundUseSystemVolume = false;
    public String flashLightCameraId;
    public int batteryLowPercentage = 10;
    /**
     * Set.of is immutable, so wrapping it in a HashSet lets these defaults be edited in place.
     */
    public Set<String> alarmOffBy = new HashSet<>(Set.of("button"));
    public Set<String> snoozeBy = new HashSet<>(Set.of("button"));
    public Set<String> lockedOptions = new HashSet<>(Set.of("shake"));

    /**
     * Gains each owned product id in BaseFragment.handleOwnedPurchases.
     */
    public Set<String> knownPurchases = new HashSet<>();
    public String pickedValue;
    public PurchaseInfo purchaseInfo = new PurchaseInfo();

    public static AppSettings load(SharedPreferences prefs) {
        AppSettings settings = (AppSettings) AppUtils.decode(prefs.getString("appSettings", null));
        return settings != null ? settings : new AppSettings();
    }

    public void save(SharedPreferences.Editor e) {
        e.putString("appSettings", AppUtils.encode(this));
    }

    /**
     * A purchase counts only when its stored record ("json\nsignature") verifies against the
     * store's public key (X.509, Base64).
     */
    public boolean isPurchased(String purchase, String key) {
        // A null purchase, or a null or empty key, counts as not bought without touching the
        // crypto APIs.
        if (purchase == null || key == null || key.isEmpty()) {
            return false;
        }
        // The last newline separates the JSON from the Base64 signature, matching how
        // handleOwnedPurchases builds the record; with no newline, split is -1, the signed text
        // becomes empty and the whole string is read as the signature.
        int split = purchase.lastIndexOf('\n');
        try {
            // The key is a Base64 X.509 RSA key, and the signature is checked with SHA1withRSA
            // over the UTF-8 bytes of the JSON part.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(purchase.substring(0, Math.max(split, 0)).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.substring(split + 1), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // getFields returns public fields only; ScreenTarget values print their name, others their
        // own toString, one name=value per line.
        for (Field f : AppSettings.class.getFields()) {
            try {
                Object v = f.get(this);
                sb.append(f.getName()).append('=').append(v instanceof ScreenTarget ? ((ScreenTarget) v).name : v).append('\n');
            } catch (IllegalAccessException ignored) {
            }
        }
        return sb.toString();
    }
}
