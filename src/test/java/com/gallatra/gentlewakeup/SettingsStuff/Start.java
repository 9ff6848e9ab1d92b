/*
 * Prints the launcher screen's preference tree to standard output and asserts nothing, so it fails
 * only if resolving or launching throws.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: resolves the manifest's launcher activity, starts it under Robolectric and prints
 * the screen, each shown entry's title and summary by category. Surefire's excludes keep it out
 * of the normal run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first activity resolved for the launcher intent. An empty result throws
        // IndexOutOfBoundsException, and an activity that does not extend SettingsActivityBase
        // fails the cast below.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        SettingsActivityBase activity = (SettingsActivityBase) Robolectric.buildActivity(main).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.currentFragment.getPreferenceScreen(), "");
    }

    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // A group prints as "[title]". Any other entry prints its title, then " - " and its
            // summary when one is set.
            System.out.println(indent + (p instanceof PreferenceGroup ? "[" + p.getTitle() + "]" : p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : "")));
            // Categories are walked with two more spaces of indent. Nested PreferenceScreens print
            // only their title, and their children are not listed.
            if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen)) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }
}
