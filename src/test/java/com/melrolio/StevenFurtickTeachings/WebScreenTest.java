/*
 * Starts Facebook66854 through Robolectric's ActivityController. Tests call its WebViewClient,
 * WebChromeClient and DownloadListener directly, while the shadow WebView records loaded URLs,
 * history and back calls. They cover which page opens first, link routing by URL scheme, the retry
 * dialog after a main-page error, the refresh indicator, the back key, the refused geolocation
 * prompt and download handoff. Intents the screen starts are read back one at a time, in start
 * order, from the shadow application.
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web page screen as the app starts it; Robolectric's WebView stands for the renderer. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private static final String PAGE = "http://127.0.0.1/page";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so tests can recreate and pause the running activity.
     */
    private ActivityController<Facebook66854> controller;
    private Facebook66854 activity;
    private WebView webView;
    private WebViewClient client;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Facebook66854.class, intent).setup();
        attach();
    }

    /**
     * Recreation builds a new activity and views, so all of them are looked up again; idling the
     * main looper first lets posted setup finish before the client is read.
     */
    private void attach() {
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Each call takes the next started intent, so calls must follow the order of the links that
     * started them; it returns null when nothing was started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensWithTitleAndLoadsItsPageOrTheAssetPageOrItsSavedState() {
        start(new Intent(app, Facebook66854.class));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.Facebook66854_activity_title), toolbar.getTitle().toString());
        // activity_000_classes names no parent screen: no up button
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // With no page extra, the text of the content string resource is what gets loaded.
        assertEquals(app.getString(R.string.Facebook66854_webview_content), loaded());

        shadowOf(webView).pushEntryToHistory(PAGE); // the renderer went on to PAGE
        // Recreate saves and restores the WebView state, so the restored history wins over the
        // start page.
        controller.recreate();
        attach();
        assertEquals(PAGE, loaded()); // restored, not the start page again

        start(new Intent(app, Facebook66854.class)
                .putExtra("com.melrolio.StevenFurtickTeachings.NAVIGATION_PAGE", "/about.html"));
        assertEquals("file:///android_asset/Facebook66854/about.html", loaded());
    }

    @Test
    public void linksGoWhereTheirSchemeSays() throws Exception {
        start(new Intent(app, Facebook66854.class));
        // Returning false keeps an http link inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@127.0.0.1"));
        assertEquals("mailto:a@127.0.0.1", next().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:555"));
        Intent sms = next();
        assertEquals("sms:555", sms.getDataString());
        assertNull(sms.getPackage()); // any messaging app

        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Facebook66854/p.html"));
        Intent screen = next();
        assertEquals(Facebook66854.class.getName(), screen.getComponent().getClassName());
        assertEquals("/p.html", screen.getStringExtra("com.melrolio.StevenFurtickTeachings.NAVIGATION_PAGE"));
        // about:blank replays the last link
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(screen.getComponent(), next().getComponent());

        // With activity checking on, starting an intent that nothing resolves fails, so the market
        // link starts nothing and shows a toast instead; checking is turned off afterwards so
        // later intents are recorded.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertNull(next());
        assertEquals(app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // With the private externalLinksEnabled flag set, http still stays inside, while other
        // schemes go out as ACTION_VIEW with the scheme lowercased, FTP to ftp.
        java.lang.reflect.Field external = Facebook66854.class.getDeclaredField("externalLinksEnabled");
        external.setAccessible(true);
        external.setBoolean(activity, true);
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(webView, "FTP://127.0.0.1/f"));
        Intent out = next();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("ftp://127.0.0.1/f", out.getDataString());
    }

    @Test
    public void failedMainPageShowsRetryThatLoadsItAgain() {
        start(new Intent(app, Facebook66854.class));
        // onPageStarted marks PAGE as the main page, so an error reported for that same URL blanks
        // the view and opens the retry dialog, whose positive button reloads PAGE.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE);
        assertEquals("about:blank", loaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, loaded());
    }

    @Test
    public void failedSubresourceOrPausedScreenShowsNoDialog() {
        start(new Intent(app, Facebook66854.class));
        client.onPageStarted(webView, PAGE, null);
        // An error for a different URL counts as a subresource failure and leaves the page alone.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE + "/img.png");
        assertEquals(app.getString(R.string.Facebook66854_webview_content), loaded());
        // After pause, a main-page error still blanks the view but opens no dialog.
        controller.pause();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", PAGE);
        assertEquals("about:blank", loaded());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshReloadsWithIndicatorUntilFinishedAndBackGoesBack() {
        start(new Intent(app, Facebook66854.class));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        client.onPageStarted(webView, PAGE, null);
        // The refresh item's expanded action view serves as the loading indicator from page start
        // to page finish.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(refresh.isActionViewExpanded());
        // Loading about:blank first shows that the PAGE seen after refresh came from the refresh
        // itself.
        webView.loadUrl("about:blank");

        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertEquals(PAGE, loaded());
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(refresh.isActionViewExpanded());

        // While the WebView can go back, the back key calls goBack instead of leaving the screen.
        shadowOf(webView).setCanGoBack(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // the renderer died and its view was dropped: back leaves the screen
        client.onRenderProcessGone(webView, null);
        // Both key-down and key-up are sent because Activity handles the back key when it is
        // released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationIsRefusedAndDownloadsGoToAnOutsideApp() {
        start(new Intent(app, Facebook66854.class));
        // A one-element array lets the lambda store the prompt's answer.
        final Boolean[] allowed = new Boolean[1];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE,
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);

        String file = PAGE + "/a.pdf";
        // A download starts an ACTION_VIEW intent that carries the file URL and its MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 9);
        Intent viewer = next();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(file, viewer.getDataString());

        // no app for the file's type: its URL is opened instead
        ComponentName browser = new ComponentName("b.b", "b.b.B");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checking on and only an http viewer registered, the intent with the PDF type
        // resolves to nothing, so the screen falls back to opening the bare URL without a type.
        shadowOf(app).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 9);
        Intent opened = next();
        assertNull(opened.getType());
        assertEquals(file, opened.getDataString());
    }
}
