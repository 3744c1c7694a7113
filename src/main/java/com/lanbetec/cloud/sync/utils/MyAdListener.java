/*
 * Lets a user preference turn off ads for a week after an ad is opened. If "disableAdsAfterClick"
 * is on, onAdOpened stores a deadline in "gcsPrefsFile", and isDisabled reports true until that
 * deadline passes. Otherwise the "disableAds" flag alone decides.
 */
package com.lanbetec.cloud.sync.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;

import java.util.Date;

public class MyAdListener extends AdListener {

    public static final String PREF_DISABLED_AD_TIME = "disabled_ad_time";
    /**
     * 7*24*60*60*1000 = 604,800,000, which fits in int, so the int arithmetic does not overflow.
     */
    public static final long WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;
    private Activity activity;

    public MyAdListener(Activity activity) {
        this.activity = activity;
    }


    @Override
    public void onAdOpened() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences settings = activity.getSharedPreferences("gcsPrefsFile", 0);
        if(prefs.getBoolean("disableAdsAfterClick", false)) {
            SharedPreferences.Editor editor = settings.edit();
            // Each opening moves the deadline to now plus one week, replacing any earlier one.
            editor.putLong(PREF_DISABLED_AD_TIME, new Date().getTime() + WEEK_MILLIS);
            editor.commit();
        }
    }

    public boolean isDisabled() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences settings = activity.getSharedPreferences("gcsPrefsFile", 0);
        // The deadline counts only while the preference is still on; the stored default of 0 is
        // never later than now.
        if(prefs.getBoolean("disableAdsAfterClick", false)) {
            long now = new Date().getTime();
            long time = settings.getLong(PREF_DISABLED_AD_TIME, 0);
            if(time > now) return true;
        }
        return settings.getBoolean("disableAds", false);
    }

}
