package com.melrolio.StevenFurtickTeachings;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (banners and interstitials). This build shows no ads: the banner
 * calls leave the ad layout empty, and showInterstitial runs its continuation at once, so what
 * the interstitial would have preceded (e.g. opening the episode screen) still happens.
 */
public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    public static void load(final Activity activity, final LinearLayout adLayout, final AdConfig.AdPosition position) {
    }

    public static void loadBanner(final Activity activity, final LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(final Activity activity) {
    }

    public static void showInterstitial(final Activity activity, final Runnable continuation) {
        continuation.run();
    }
}
