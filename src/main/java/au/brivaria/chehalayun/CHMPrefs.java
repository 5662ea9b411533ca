/*
 * A preference screen plus static getters that read each setting from the default shared
 * preferences, keyed by a Setting constant's name and given a fallback default. Orientation and
 * SortOrder are stored by constant name, and an unknown stored name falls back to the default.
 * While the screen is open it listens for changes, reapplies the orientation at once and refreshes
 * list summaries to show the chosen entry. The static getters need CHMApp.appContext to be set
 * first.
 */
package au.brivaria.chehalayun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Comparator;

public class CHMPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each value goes to setRequestedOrientation and matches Android's ActivityInfo screen
     * orientation constants: -1 unspecified, 4 sensor, 1 portrait, 0 landscape.
     */
    enum Orientation {
        useSystemSetting(-1), automatic(4), portrait(1),
        landscape_left(0);
        public final int requestedOrientation;

        Orientation(int requestedOrientation) {
            this.requestedOrientation = requestedOrientation;
        }
    }

    /**
     * The constant names are the preference keys, so renaming one loses stored values and breaks
     * the valueOf lookup in onSharedPreferenceChanged.
     */
    enum Setting {
        fullScreen,
        keepScreenOn,
        hideZoomButton,
        useDesktopView,
        disableJavascript,
        orientation,
        showSupportedFileOnly,
        sortBy,
        showHiddenFile,
        characterEncoding;
    }

    enum SortOrder {
        fileName {
            @Override
            public int compareFiles(File f1, File f2) {
                // Upper-casing both names makes the order ignore case.
                return f1.getName().toUpperCase().compareTo(
                        f2.getName().toUpperCase());
            }
        },
        modifiedDate {
            @Override
            public int compareFiles(File f1, File f2) {
                int r = Long.compare(f1.lastModified(), f2.lastModified());
                // newest files first, then by name.
                return r != 0 ? -r : fileName.compareFiles(f1, f2);
            }
        },
        size {
            @Override
            public int compareFiles(File f1, File f2) {
                int r = Long.compare(f1.length(), f2.length());
                // smaller files first, then by name.
                return r == 0 ? fileName.compareFiles(f1, f2) : r;
            }
        };
        /**
         * Wraps compareFiles so a constant can be passed to sorting methods that take a
         * Comparator.
         */
        public Comparator<File> getComparator() {
            return new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return compareFiles(f1, f2);
                }
            };
        }

        public abstract int compareFiles(File f1, File f2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.chm_prefs);
        setRequestedOrientation(getOrientationSetting().requestedOrientation);
        // Registered here and unregistered in onDestroy, so the listener lives only as long as
        // this activity.
        getDefaultPrefs().registerOnSharedPreferenceChangeListener(this);
        // The listener fires only on changes, so the summaries are filled once here from the
        // stored values.
        updateSummaries(getPreferenceScreen());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDefaultPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    public static Context getAppContext() {
        return CHMApp.appContext;
    }

    public static SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    public static boolean isFullScreen() {
        return getDefaultPrefs().getBoolean(Setting.fullScreen.name(), true);
    }

    public static boolean isKeepScreenOn() {
        return getDefaultPrefs().getBoolean(Setting.keepScreenOn.name(), false);
    }

    public static boolean isHideZoomButton() {
        return getDefaultPrefs().getBoolean(Setting.hideZoomButton.name(), false);
    }

    public static boolean isUseDesktopView() {
        return getDefaultPrefs().getBoolean(Setting.useDesktopView.name(), false);
    }

    public static boolean isDisableJavascript() {
        return getDefaultPrefs().getBoolean(Setting.disableJavascript.name(), false);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name no constant matches; that case
     * returns useSystemSetting.
     */
    public static Orientation getOrientationSetting() {
        Orientation defCfg = Orientation.useSystemSetting;
        try {
            return Orientation.valueOf(getDefaultPrefs().getString(Setting.orientation.name(), defCfg.name()));
        } catch (IllegalArgumentException ignored) {
        }
        return defCfg;
    }

    public static boolean isShowSupportedFileOnly() {
        return getDefaultPrefs().getBoolean(Setting.showSupportedFileOnly.name(), true);
    }

    public static boolean isShowHiddenFile() {
        return getDefaultPrefs().getBoolean(Setting.showHiddenFile.name(), false);
    }

    /**
     * Same fallback as the orientation getter, here to sorting by fileName.
     */
    public static SortOrder getSortOrder() {
        SortOrder defCfg = SortOrder.fileName;
        try {
            return SortOrder.valueOf(getDefaultPrefs().getString(Setting.sortBy.name(), defCfg.name()));
        } catch (IllegalArgumentException ignored) {
        }
        return defCfg;
    }

    /**
     * Falls back to "utf-8" when no encoding has been stored.
     */
    public static String getCharacterEncoding() {
        return getDefaultPrefs().getString(Setting.characterEncoding.name(), "utf-8");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Every key written to the default preferences while this screen is open must be a Setting
        // name, or valueOf throws IllegalArgumentException.
        Setting k = Setting.valueOf(key);
        switch (k) {
            case orientation:
                setRequestedOrientation(getOrientationSetting().requestedOrientation);
                break;
        }
        // findPreference gives null for a key not on this screen, and updateSummary ignores it
        // because null fails the instanceof check.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }

    private void updateSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry is the display label of the selected value, not the stored value.
            listPref.setSummary(listPref.getEntry());
        }
    }

    /**
     * Recurses into nested groups, so list preferences inside categories also get summaries.
     */
    private void updateSummaries(PreferenceGroup pg) {
        for (int i = 0; i < pg.getPreferenceCount(); i++) {
            Preference p1 = pg.getPreference(i);
            if (p1 instanceof PreferenceGroup)
                updateSummaries((PreferenceGroup) p1);
            else
                updateSummary(p1);
        }
    }
}
