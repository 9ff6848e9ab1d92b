/*
 * Hosts one BaseFragment in the content area, returns that fragment's app context as RESULT_OK
 * when handleBackPressed runs, and forwards a permission result to a one-shot callback.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.function.Consumer;

import core.BaseFragment;

/**
 * The base of every settings screen: it shows one BaseFragment and hands the app context back
 * when the user leaves.
 */
public class SettingsActivityBase extends Activity {
    public BaseFragment currentFragment;
    /** Left by AppUtils.requestNotificationPermission; hears whether the permission was granted. */
    public Consumer<Boolean> permissionCallback;

    public void showFragment(BaseFragment fragment, Bundle savedInstanceState) {
        currentFragment = fragment;
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    public void handleBackPressed() {
        Intent result = new Intent();
        // currentFragment must have been set by showFragment and have finished onCreate, or this
        // throws.
        currentFragment.appContext.writeToIntent(result);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback != null) {
            // Clearing the field before calling means each callback fires once, and a new callback
            // set inside accept is kept.
            Consumer<Boolean> callback = permissionCallback;
            permissionCallback = null;
            // An empty result array, as when the request is interrupted, counts as not granted.
            callback.accept(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
