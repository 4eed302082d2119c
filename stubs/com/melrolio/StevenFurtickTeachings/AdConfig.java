package com.melrolio.StevenFurtickTeachings;

/**
 * Stand-in for the ad service's configuration: only the banner positions the screens name.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        CONTENT
    }
}
