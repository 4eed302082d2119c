package com.melrolio.StevenFurtickTeachings;

/**
 * Holds the step that makes a view blink (Podcast35188 toggles the time display with it).
 */
public class BlinkHelper {

    private final Runnable blinkStep;

    public BlinkHelper(final Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }
}
