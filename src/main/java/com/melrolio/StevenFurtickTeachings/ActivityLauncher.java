package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run: the continuation handed to the ad service's interstitial.
 */
public class ActivityLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityLauncher(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
