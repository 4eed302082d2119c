/*
 * LinearLayout that covers its system-window inset margins with a drawable, mirroring
 * ScrimInsetsFrameLayout. Each fitSystemWindows call stores a copy of the insets and enables
 * drawing when a drawable exists; draw then paints the top and bottom full-width strips and the
 * left and right strips between them, on top of the children.
 */
package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Stays null if the layout omits scrimDrawable; draw then paints only the children.
     */
    private Drawable scrimDrawable;

    private Rect insets;

    /**
     * One Rect shared by the four bands to avoid allocating in draw.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    // ***************** Definitions *****************

    public interface InsetsCallback {
    }

    // ***************** Constructors *****************

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    // ***************** Internal methods *****************

    // Prepare style values:
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Reads the attribute set declared for ScrimInsetsFrameLayout, so both layouts take the
        // same scrimDrawable attribute.
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if( typedArray == null ) {
            return;
        }

        scrimDrawable = typedArray.getDrawable( R.styleable.ScrimInsetsFrameLayout_scrimDrawable );
        // Recycling comes after getDrawable because the array cannot be read once it has been
        // released.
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
            // Undoing the scroll offset pins the scrim to the window edges instead of moving it
            // with the content.
            c.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // For height 1920 and a bottom inset of 48 this band spans y 1872 to 1920; with a left
            // inset of 0 the following band is empty.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Restores the canvas saved above so the translation does not leak into later drawing.
            c.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Remember this most-recently-assigned system window insets:
        this.insets = new Rect(insets);

        // Only draw when there is a scrim drawable:
        setWillNotDraw(scrimDrawable == null);

        ViewCompat.postInvalidateOnAnimation(this);

        // True tells the framework these insets were consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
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
