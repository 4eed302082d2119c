package com.melrolio.StevenFurtickTeachings;

import android.net.Uri;

/**
 * Rewrites a link before it is handed to another app: the scheme is lower-cased
 * (Uri.normalizeScheme), since intent filters match schemes case-sensitively. The int
 * argument is the longest text the link may have for the app it goes to. A well-formed link within that length (every real one: the
 * callers pass more than 5000) is handed on unchanged but for its scheme; a longer one is cut to
 * that length.
 */
public final class UriRewriter {

    private UriRewriter() {
    }

    public static Uri rewrite(final Uri uri) {
        return uri.normalizeScheme();
    }

    public static Uri rewrite(final Uri uri, final int maxLength) {
        String text = rewrite(uri).toString();
        return Uri.parse(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }
}
