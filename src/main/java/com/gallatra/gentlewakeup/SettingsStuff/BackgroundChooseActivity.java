/*
 * Lets the user pick a background theme from a list of preferences and store it as the app's
 * current theme. The activity only hosts BackgroundThemeFragment. When the fragment is created,
 * newThemeSetup hands each theme setter a fresh ThemeSettings with shared defaults. The setter
 * fills in the key, colours and alphas, then binds the object to its preference: a badge tinted
 * with the accent colour is laid over the icon, and a click listener is attached. Every click goes
 * to onThemeSelected, which checks the lock and asks for confirmation. Only on confirmation is
 * that captured ThemeSettings written into appContext.settings.theme, after which the screen
 * finishes.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.ramadan.R;

import utils.AppUtils;
import utils.RoundedBitmapDrawable;

import common.ConfirmAction;

import core.BaseFragment;
import core.ThemeCallback;
import core.ThemeSettings;

/**
 * Shows BackgroundThemeFragment on creation and sends the back key through the base class's
 * handleBackPressed.
 */
public class BackgroundChooseActivity extends SettingsActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new BackgroundThemeFragment(), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.handleBackPressed();
    }

    public static class BackgroundThemeFragment extends BaseFragment {

        /**
         * Every call builds a new ThemeSettings, so each setter and the click lambda it registers
         * own a separate instance. The defaults set here are shadow on, no custom background and
         * both alphas at 1, and they stay unless a setter overrides them; Sunrise, for example,
         * drops both alphas to 0.5. With a null callback the instance is simply dropped.
         */
        void newThemeSetup(ThemeCallback themeCallback) {
            ThemeSettings themeSettings = new ThemeSettings();
            themeSettings.textShadow = true;
            themeSettings.customBackground = false;
            themeSettings.infoAlpha = 1f;
            themeSettings.offAlpha = 1f;
            if (themeCallback != null) {
                themeCallback.apply(themeSettings);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // The preferences must be inflated before the setters run, because each setter looks
            // up its preference by key.
            addPreferencesFromResource(R.xml.pref_choose_background);

            // Sunrise, Sunrise Contrast and Blue use bindThemePreference, which attaches a plain
            // click listener. All other themes go through applyThemePreference, which also passes
            // the lock state to AppUtils.setupProPreference. Each setter touches only its own
            // instance and preference, so the order of these calls does not change any result.
            newThemeSetup(this::setSunriseTheme);
            newThemeSetup(this::setSunriseContrastTheme);
            newThemeSetup(this::setBlueTheme);
            newThemeSetup(this::setRiverTheme);
            newThemeSetup(this::setOceanTheme);
            newThemeSetup(this::setChristmasTheme);
            newThemeSetup(this::setChristmas2Theme);
            newThemeSetup(this::setEasterTheme);
            newThemeSetup(this::setRamadanTheme);
            newThemeSetup(this::setMountainLakeTheme);
            newThemeSetup(this::setAuroraTheme);
            newThemeSetup(this::setStarsTheme);
            newThemeSetup(this::setSeaTreeTheme);
            newThemeSetup(this::setPalmBeachTheme);
            newThemeSetup(this::setDesertTheme);
            newThemeSetup(this::setMeadowTheme);
            newThemeSetup(this::setHillsTheme);
            newThemeSetup(this::setForestTheme);
            newThemeSetup(this::setAutumnTheme);

            AppUtils.initFragment(this, context, appContext);
            updateSummaries();
        }



        /**
         * Both Sunrise variants store the key "sunrise" but bind to different preferences
         * ("sunriseContrast" and "sunrise"). The contrast variant keeps the defaults of shadow on
         * and alphas 1, while plain Sunrise turns the shadow off and halves both alphas.
         */
        private void setSunriseContrastTheme(ThemeSettings t) {
            t.key = "sunrise";
            bindThemePreference(context, "sunriseContrast", t, p -> onSunriseContrastClicked(t, p));
        }

        private void setSunriseTheme(ThemeSettings t) {
            t.key = "sunrise";
            t.textShadow = false;
            t.infoAlpha = 0.5f;
            t.offAlpha = 0.5f;
            bindThemePreference(context, "sunrise", t, p -> onSunriseClicked(t, p));
        }


        private void setBlueTheme(ThemeSettings t) {
            t.key = "theme_blue";
            t.primaryColor = 0xFF93DBFF;
            // The secondary colour is derived, not fixed. 0xFF93DBFF has its largest channel at
            // 0xFF, so its HSV value is 1.0, and darkenColor lowers it to 0.9 with hue and
            // saturation unchanged.
            t.secondaryColor = darkenColor(t.primaryColor, 0.1f);
            t.accentColor = 0xFF0067B2;
            bindThemePreference(context, t.key, t, p -> onBlueClicked(t, p));
        }

        private void setRiverTheme(ThemeSettings t) {
            t.key = "theme_river";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF00A7D3;
            t.secondaryColor = 0xFFD3AA00;
            // The preference is looked up by t.key, so the key in the preference XML must equal
            // the theme key set above.
            applyThemePreference(t, findPreference(t.key));
        }

        private void setOceanTheme(ThemeSettings t) {
            t.key = "theme_ocean";
            t.primaryColor = 0xFF0086D3;
            t.secondaryColor = 0xFF008ED3;
            t.accentColor = 0xFFDEE548;
            t.textColor = 0xFFA0A0A0;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setChristmasTheme(ThemeSettings t) {
            t.key = "theme_christmas";
            applyLightThemeColors(t);
            t.primaryColor = 0xFFBC7450;
            t.secondaryColor = 0xFF43833B;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setChristmas2Theme(ThemeSettings t) {
            t.key = "theme_christmas2";
            t.textShadow = false;
            t.primaryColor = 0xFF2B5994;
            t.secondaryColor = 0xFFC4CEDB;
            t.accentColor = 0xFF5F1F1F;
            t.textColor = 0xFF707070;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setAutumnTheme(ThemeSettings t) {
            t.key = "theme_autumn";
            applyLightThemeColors(t);
            t.textShadow = false;
            t.primaryColor = 0xFFDE3B1C;
            t.secondaryColor = 0xFFDE791F;
            t.textColor = 0xFFD0D0D0;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setForestTheme(ThemeSettings t) {
            t.key = "theme_forest";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF8EB13B;
            t.secondaryColor = 0xFFB2813B;
            t.textColor = 0xFFD0D0D0;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setHillsTheme(ThemeSettings t) {
            t.key = "theme_hills";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF737492;
            t.secondaryColor = 0xFF6AB45F;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setMeadowTheme(ThemeSettings t) {
            t.key = "theme_meadow";
            t.textShadow = false;
            t.primaryColor = 0xFFFFFF8E;
            t.secondaryColor = 0xFF648931;
            t.accentColor = 0xFF120A34;
            t.textColor = 0xFF434343;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setDesertTheme(ThemeSettings t) {
            t.key = "theme_desert";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF4CA6E5;
            t.secondaryColor = 0xFFF3C178;
            t.accentColor = 0xFF4D2C43;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setPalmBeachTheme(ThemeSettings t) {
            t.key = "theme_palm_beach";
            t.accentColor = 0xFF864B31;
            t.primaryColor = 0xFF46A6CC;
            t.secondaryColor = 0xFFD9C483;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setSeaTreeTheme(ThemeSettings t) {
            t.key = "theme_sea_tree";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF654C86;
            t.secondaryColor = 0xFFF7CBB4;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setStarsTheme(ThemeSettings t) {
            t.key = "theme_stars";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF1F3E7E;
            t.secondaryColor = 0xFF335E88;
            t.textColor = 0xFFD0D0D0;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setAuroraTheme(ThemeSettings t) {
            t.key = "theme_aurora";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF086CBC;
            t.secondaryColor = 0xFF0ABC74;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setMountainLakeTheme(ThemeSettings t) {
            t.key = "theme_mountain_lake";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF0085A9;
            t.secondaryColor = 0xFF318631;
            applyThemePreference(t, findPreference(t.key));
        }

        private void setRamadanTheme(ThemeSettings t) {
            t.key = "theme_ramadan";
            // The Ramadan theme overrides only infoAlpha, to 0.8; offAlpha keeps the default of 1.
            t.infoAlpha = 0.8f;
            t.primaryColor = 0xFFA8E4FF;
            // Derived the same way as in Blue: 0xFFA8E4FF also has a largest channel of 0xFF, so
            // its value goes from 1.0 to 0.9.
            t.secondaryColor = darkenColor(t.primaryColor, 0.1f);
            t.accentColor = 0xFF009300;
            applyThemePreference(t, findPreference(t.key));
        }

        /**
         * Darkens a colour by subtracting darkenValue from the HSV value channel only. A negative
         * darkenValue is clamped to 0, so this method never lightens a colour.
         */
        private int darkenColor(int color, float darkenValue) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] = hsv[2] - Math.max(darkenValue, 0f);
            return Color.HSVToColor(hsv);
        }

        private void setEasterTheme(ThemeSettings t) {
            t.key = "theme_easter";
            applyLightThemeColors(t);
            t.primaryColor = 0xFF74AF21;
            t.secondaryColor = 0xFF95AF24;
            t.textColor = 0xFFD0D0D0;
            applyThemePreference(t, findPreference(t.key));
        }

        /**
         * Takes an explicit preference key instead of t.key, which lets both Sunrise variants
         * share the theme key "sunrise". No lock check happens here; onThemeSelected still checks
         * the lock when the preference is clicked.
         */
        private void bindThemePreference(Context context, String key, ThemeSettings t, Preference.OnPreferenceClickListener listener) {
            Preference preference = findPreference(key);
            updatePreferenceIcon(t, preference);
            AppUtils.setClickListener(context, preference, listener);
        }

        /**
         * Callers run this before setting their own colours, so any later assignment wins. Autumn,
         * Forest, Stars and Easter replace this text colour, 0xFFA0A0A0, with 0xFFD0D0D0 in that
         * way.
         */
        private void applyLightThemeColors(ThemeSettings theme) {
            theme.accentColor = 0xFFFAFAFA;
            theme.textColor = 0xFFA0A0A0;
        }

        // Overlays a badge tinted with the theme's accent color onto the preference icon
        private void updatePreferenceIcon(ThemeSettings theme, Preference preference) {
            // The preference must exist for its key. If it has no icon, it is left unchanged and
            // gets no badge.
            Drawable preview = preference.getIcon();
            if (preview == null) {
                return;
            }
            // The badge bitmap is decoded and tinted again for every preference, each time with
            // that theme's own accent colour.
            Bitmap badge = BitmapFactory.decodeResource(context.getResources(), R.drawable.two);
            Bitmap tintedBadge = AppUtils.tintBitmap(theme.accentColor, badge);
            Drawable badgeDrawable = new RoundedBitmapDrawable(tintedBadge);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { preview, badgeDrawable });
            // Layer 0, the original icon, fills the whole bounds.
            layerDrawable.setLayerInset(0, 0,0,0,0);
            // The top and right insets leave exactly the badge's intrinsic size at the bottom of the
            // icon. For a 96px icon and a 32px badge, the top inset is 64.
            layerDrawable.setLayerInset(1, 0, preview.getIntrinsicHeight() - badgeDrawable.getIntrinsicHeight(), preview.getIntrinsicWidth() - badgeDrawable.getIntrinsicWidth(), 0);
            preference.setIcon(layerDrawable);
        }

        /**
         * Replaces the whole theme object in the app settings with the captured instance, then
         * calls applyAndFinish with an empty string.
         */
        private void applyThemeAndFinish(ThemeSettings t) {
            appContext.settings.theme = t;
            applyAndFinish("");
        }

        void applyThemePreference(ThemeSettings t, Preference preference) {
            // The lock state is computed once, when the preference is bound. Every theme bound
            // here sends its clicks through onRiverClicked whatever its name, and onRiverClicked
            // just forwards to onThemeSelected.
            AppUtils.setupProPreference(preference, AppUtils.isThemeLocked(context, t), context, activity, appContext, 901, null, p -> onRiverClicked(t, p));
            updatePreferenceIcon(t, preference);
        }

        /**
         * action runs only on the positive button. Cancel, back or an outside tap (the dialog is
         * cancelable) closes it without action.
         */
        void showNewThemeDialog(ConfirmAction action) {
            // The dialog is built on the fragment's context.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.set_new_theme);
            builder.setCancelable(true);

            builder.setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            action.run();
                        }
                    });

            builder.setNegativeButton(
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        @Override
        public void updateSummaries() {

        }

        /**
         * A locked theme shows the pro prompt and no dialog. Otherwise the confirmation dialog
         * opens, and the theme is stored only if the user confirms. The method returns false in
         * both branches; since the dialog is asynchronous, nothing has been applied yet when it
         * returns.
         */
        public boolean onThemeSelected(ThemeSettings t) {

            if (AppUtils.isThemeLocked(context, t)) {
                AppUtils.showProRequired(context);
                return false;
            }

            showNewThemeDialog(() -> applyThemeAndFinish(t));

            return false;
        }

        /**
         * These four handlers ignore the Preference argument and differ only in name; each simply
         * forwards to onThemeSelected.
         */
        private boolean onSunriseContrastClicked(ThemeSettings t, Preference p) {
            return onThemeSelected(t);
        }

        private boolean onBlueClicked(ThemeSettings t, Preference p) {
            return onThemeSelected(t);
        }

        private boolean onRiverClicked(ThemeSettings t, Preference p) {
            return onThemeSelected(t);
        }

        private boolean onSunriseClicked(ThemeSettings t, Preference p) {
            return onThemeSelected(t);
        }
    }

}
