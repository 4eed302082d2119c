package com.melrolio.StevenFurtickTeachings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout in the setContentView() hook, the
 * view with id toolbar becomes the action bar, and the up button shows when one of the screen's
 * parent classes (getParentClassNamesArray) is reachable; up then opens that parent. The
 * analytics questions are answered for an analytics service this build does not have.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
            int textColor = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(WindowColorResolver.resolve(this), textColor);
        }
    }

    /**
     * Called once the toolbar is set, with its colour and its text colour (-1 for none).
     */
    protected void onToolbarSwatchReady(final int color, final int textColor) {
    }

    /**
     * Called by the ad service when it loads its ads late.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(final int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends the subclass's menu creation with the menu it inflated; showMenu says whether the
     * menu is shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, ParentReachabilityHelper.findParent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers whether a screen's parent can be reached: a parent is one of the class names the
     * screen gives (getParentClassNamesArray, full class names) that is an activity of this app
     * other than the screen itself.
     */
    public static class ParentReachabilityHelper {

        static String findParent(final AndromoActivity activity) {
            PackageManager pm = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }

        /**
         * The navigation style names how the screen is drawn; in the app's only style,
         * "material", the parent is reached through the toolbar's up button, so the answer
         * depends on the parent classes alone.
         */
        public boolean isReachable(final AndromoActivity activity, final String navigationStyle) {
            return findParent(activity) != null;
        }
    }
}
