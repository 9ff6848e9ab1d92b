/*
 * Holds one string read from an intent's "value" extra, or null when that extra is absent.
 */
package results;

import android.content.Intent;

/**
 * The value a picker screen hands back.
 */
public class ResultHolder {
    public String value;

    public void readFrom(Intent intent) {
        value = intent.getStringExtra("value");
    }
}
