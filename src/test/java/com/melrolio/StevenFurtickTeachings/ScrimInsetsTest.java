/*
 * Checks that both ScrimInsetsFrameLayout and ScrimInsetsLinearLayout paint their scrim over the
 * inset strips given to fitSystemWindows and nowhere else, that they report those insets as
 * consumed, and that they stay non-drawing when no scrim is set. It also checks that each layout
 * is the scrim drawable's callback only while attached. Each layout is built from an attribute
 * set, laid out at 100 by 100 and drawn into a bitmap whose pixels are then sampled.
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Both layouts, built from XML attributes; a half-transparent scrim shows any strip drawn twice. */
    private ViewGroup[] layouts(final boolean withScrim) {
        final AttributeSet attrs = withScrim
                ? Robolectric.buildAttributeSet().addAttribute(R.attr.scrimDrawable, "#80FF0000").build()
                : Robolectric.buildAttributeSet().build();
        return new ViewGroup[] {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs)};
    }

    /**
     * View declares fitSystemWindows protected, so it is reached through each concrete class,
     * which shares this test's package, rather than through ViewGroup.
     */
    private static boolean fit(final ViewGroup layout, final Rect insets) {
        return (layout instanceof ScrimInsetsFrameLayout)
                ? ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets)
                : ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
    }

    /**
     * Measuring exactly 100 by 100 and laying out at the origin makes bitmap and view match pixel
     * for pixel; a new ARGB_8888 bitmap starts fully transparent, so any pixel left unpainted
     * reads 0.
     */
    private static Bitmap draw(final ViewGroup layout) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void paintsTheInsetStripsOnlyAndConsumesThem() {
        for (ViewGroup layout : layouts(true)) {
            // Before any insets are set nothing is painted, even inside what will become the top
            // strip.
            assertEquals(0, draw(layout).getPixel(50, 5));
            // Insets of 10 left, 20 top, 30 right and 40 bottom give strips x < 10, y < 20, x >=
            // 70 and y >= 60 in the 100-pixel view.
            assertTrue(fit(layout, new Rect(10, 20, 30, 40)));
            final Bitmap bitmap = draw(layout);
            final int once = bitmap.getPixel(50, 5);
            // Alpha 0x80 is the scrim colour's own alpha, so this strip was painted exactly once.
            assertEquals(0x80, once >>> 24);
            // The corners (5,5) and (95,95) each lie in two strips; if they had been painted
            // twice, their alpha would exceed 0x80 and not match the single-strip pixel.
            for (int[] p : new int[][] {{50, 95}, {5, 50}, {95, 50}, {5, 5}, {95, 95}}) {
                assertEquals(once, bitmap.getPixel(p[0], p[1]));
            }
            // (50,50) lies outside every strip, and (50,25) sits just below the 20-pixel top
            // strip.
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(0, bitmap.getPixel(50, 25));
        }
        // Without the scrim attribute the insets are still consumed, but willNotDraw stays set, so
        // the view skips its own drawing.
        for (ViewGroup layout : layouts(false)) {
            assertTrue(fit(layout, new Rect(10, 20, 30, 40)));
            assertTrue(layout.willNotDraw());
        }
    }

    @Test
    public void scrimCallbackOnlyWhileAttached() throws Exception {
        for (ViewGroup layout : layouts(true)) {
            final java.lang.reflect.Field field = layout.getClass().getDeclaredField("scrimDrawable");
            field.setAccessible(true);
            final Drawable scrim = (Drawable) field.get(layout);
            activity.setContentView(layout);
            assertSame(layout, scrim.getCallback());
            ((ViewGroup) layout.getParent()).removeView(layout);
            assertNull(scrim.getCallback());
        }
    }
}
