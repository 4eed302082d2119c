package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the web view: web addresses and other URIs in the app that handles them,
 * and app URIs (andromo://<screen class>/<asset page>) in the app's own screen of that class,
 * which gets the page as its NAVIGATION_PAGE extra (Facebook66854 loads
 * file:///android_asset/Facebook66854/<page>).
 */
public final class ExternalIntentLauncher {

    private ExternalIntentLauncher() {
    }

    /**
     * A view intent for the URI, sent to the given package. A name without a dot is no package
     * (the web screen passes the URI's scheme there), so then any app for the URI may take it.
     */
    public static Intent createIntent(final Uri uri, final String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (pkg.indexOf('.') >= 0) {
            intent.setPackage(pkg);
        }
        return intent;
    }

    /**
     * Opens the app screen the app URI names; false when this app has no such screen.
     */
    public static boolean openUri(final Context context, final Uri uri) {
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra("com.melrolio.StevenFurtickTeachings.NAVIGATION_PAGE", page);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens the URL in the app that views it; ActivityNotFoundException when there is none.
     */
    public static void openUrl(final Context context, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
