package com.melrolio.StevenFurtickTeachings;

import android.net.Uri;

/**
 * Sorts the links a page follows: app URIs (scheme "andromo", the scheme the web screen
 * replays as its own: andromo://<screen class>/<asset page>, see ExternalIntentLauncher.openUri),
 * web URIs (http, https), and gives their display and dial forms.
 */
public final class UriClassifier {

    private UriClassifier() {
    }

    public static boolean isAppUri(final Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(final Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The URI as a person reads it, with its escapes decoded.
     */
    public static String toDisplayString(final Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a web address for a message: drops its http:// or https:// and a closing slash.
     */
    public static String formatDisplay(final String display) {
        String text = display.replaceFirst("^(?i)https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * The tel URI the dialer takes: tel:<number>, also from the tel://<number> form pages write.
     */
    public static Uri toDialUri(final Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
