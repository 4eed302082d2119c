/*
 * FrameLayout that paints a drawable over the system-window inset strips along its edges.
 * fitSystemWindows stores the latest insets and turns drawing on only when a scrim drawable
 * exists; draw then paints the drawable over the children in four bands: top, bottom, left and
 * right.
 */
package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null when the scrimDrawable attribute is unset, and then draw adds nothing.
     */
    private Drawable scrimDrawable;

    /**
     * A copy of the last insets passed to fitSystemWindows; while it is null no scrim is drawn.
     */
    private Rect insets;

    /**
     * Reused for all four bands, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    // ***************** Definitions *****************

    public interface InsetsCallback {
    }

    // ***************** Constructors *****************

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    // ***************** Internal methods *****************

    // Prepare style values:
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if( typedArray == null ) {
            return;
        }

        // The drawable is null when the attribute is unset.
        scrimDrawable = typedArray.getDrawable( R.styleable.ScrimInsetsFrameLayout_scrimDrawable );
        // The TypedArray is recycled only after the drawable has been read from it.
        typedArray.recycle();

        setWillNotDraw( true );
    }

    @Override
    public void draw(final Canvas c) {
        super.draw(c);

        final int width = getWidth();
        final int height = getHeight();
        if ((insets != null) && (scrimDrawable != null)) {
            final int sc = c.save();
            // Shifting by the scroll offset keeps the bands at the visible edges while the content
            // scrolls.
            c.translate(getScrollX(), getScrollY());

            // With width 1080, height 1920 and insets of 24 top, 48 bottom and 0 on both sides,
            // the bands are (0,0,1080,24) and (0,1872,1080,1920); the side bands have zero width,
            // so nothing shows there.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            c.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Remember this most-recently-assigned system window insets:
        this.insets = new Rect(insets);

        // Only draw when there is a scrim drawable:
        setWillNotDraw(scrimDrawable == null);

        // Schedules a redraw on the next animation frame so the scrim follows the new insets.
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Being the callback lets a changing drawable invalidate this view; the callback is
        // cleared again on detach.
        if (scrimDrawable != null) { scrimDrawable.setCallback(this); }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) { scrimDrawable.setCallback(null); }
    }

    // ***************** Public API *****************

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
