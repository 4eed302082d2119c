/*
 * Builds the episode detail screen in code and fills it from the playlist the manager holds
 * loaded, not from item data carried in the intent, so an episode shows only if the list has
 * loaded that playlist first. Only the position travels in the intent. The overrides that follow
 * mark the screen as a detail activity with the toolbar on, name it for analytics, and name the
 * podcast list as its parent.
 */
package com.melrolio.StevenFurtickTeachings;

import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The episode screen of the podcast list: shows the title and description of the episode at
 * extra TRACK_INDEX of the playlist the list handed over through
 * {@link Podcast35188_PlaylistManager#getLoadedPlaylist()}. Its parent is the podcast list.
 * The views are built in code (toolbar with id toolbar, themed as the podcast screen's,
 * then the title and the description in a scroll view); the toolbar carries the podcast screen's
 * title.
 */
public class Podcast35188_Episode extends AndromoActivity {

    /**
     * One static helper is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentReachabilityHelper parentReachabilityHelper = new AndromoActivity.ParentReachabilityHelper();

    TextView titleView;
    TextView descriptionView;

    @Override
    protected void setContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Wrapping the context applies ToolbarTheme to the toolbar alone, not to the rest of the
        // screen.
        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ToolbarTheme));
        toolbar.setId(R.id.toolbar);
        int color = WindowColorResolver.resolve(this);
        // A result of -1 means no colour was resolved, so the toolbar keeps the background its
        // theme gives it.
        if (color != -1) {
            toolbar.setBackgroundColor(color);
        }
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Converts 16 dp to pixels: at density 2.0 this is 32 px, and at 1.5 it is 24 px; the cast
        // drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);
        titleView = new TextView(this);
        titleView.setTextAppearance(this, android.R.style.TextAppearance_Large);
        descriptionView = new TextView(this);
        descriptionView.setPadding(0, padding, 0, 0);
        body.addView(titleView);
        body.addView(descriptionView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(body);
        // A height of 0 with weight 1 gives the scroll view all the height left below the toolbar,
        // so a long description scrolls instead of pushing past the screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        Playlist playlist = Podcast35188_PlaylistManager.getLoadedPlaylist();
        // A missing extra gives -1; with no loaded playlist, or an index it rejects, both text
        // views stay empty.
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            titleView.setText(item.title);
            descriptionView.setText(item.description);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast35188_activity_title);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Podcast35188.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
