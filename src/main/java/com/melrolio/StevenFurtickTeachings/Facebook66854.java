/*
 * Hosts a full-screen WebView page inside the app's activity framework and routes every navigation
 * the page attempts through a client that either lets the WebView load it or hands it to another
 * app via intents. A chrome client handles storage quota and geolocation prompts, and parks a
 * pending geolocation callback in activity fields until the runtime permission result arrives.
 * Load errors for the main page swap in about:blank and offer a retry dialog. The loading state is
 * shared between the client callbacks and the options menu: the refresh item's expanded action
 * view acts as the loading indicator. Lifecycle methods pause, resume, save and destroy the
 * WebView.
 */
package com.melrolio.StevenFurtickTeachings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook66854 extends AndromoActivity {

    /*** START App Defined Members ***/

    // Modifiers
    private boolean externalLinksEnabled = false;
    /**
     * While false, every geolocation prompt from the page is denied at once and the WebView's
     * geolocation setting is left untouched in onCreate.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related WebView settings together in onCreate, so one flag switches
     * pinch zoom, overview mode and wide viewport on or off as a group.
     */
    private boolean zoomEnabled = true;

    /*** END App Defined Members ***/

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page asked for, e.g. an estimated 5 MB yields a 10 MB
            // quota, leaving headroom before the next quota request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted; if either is missing the
                // code falls into the request path.
                if (ContextCompat.checkSelfPermission(Facebook66854.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Facebook66854.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the grant is not retained, so the page is
                    // asked about again on a later prompt.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are parked in activity fields because the answer
                    // arrives later, either through the dialog below or through
                    // onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the platform says a rationale should be shown, an explanatory dialog
                    // comes first and the system permission request is made only if the user
                    // presses OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook66854.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Facebook66854.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Facebook66854.this, locationPermissions, GEOLOCATION_REQUEST_CODE);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Pressing Cancel denies the page immediately without ever
                                        // asking the system for the permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside tap is treated the same
                                // as Cancel, so the page always receives an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Facebook66854.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale needed: ask the system directly, and the result is
                        // delivered to onRequestPermissionsResult under GEOLOCATION_REQUEST_CODE.
                        ActivityCompat.requestPermissions(Facebook66854.this, locationPermissions, GEOLOCATION_REQUEST_CODE);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it (return false) or it is handed off
     * or blocked (return true), remembering the last URL it handled in lastUrl.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Records the most recent URL seen by the override logic, including URLs handed to other
         * apps; the about:blank branch of handleUriOverride replays it.
         */
        String lastUrl = "";

        private boolean launchUriWithPackage(Uri uri, String pkg) {
            // lastUrl is set before the launch attempt, so a URI that failed to open is still
            // remembered.
            lastUrl = uri.toString();
            try {
                Intent intent = ExternalIntentLauncher.createIntent(uri, pkg);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Launches a plain intent for the action and URI; a failMessageId of 0 suppresses the
         * failure toast, any other value is shown as a short toast.
         */
        private boolean startIntentOrToast(String action, Uri uri, int failMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private void handleLoadError(WebView view, String url) {
            // Only errors whose URL matches currentUrl, the main page set in onPageStarted, are
            // acted on; failing sub-resources such as images are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Replacing the broken page with about:blank hides the platform error page;
                // onPageStarted skips about:blank, so currentUrl still holds the failed address
                // for Retry.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing, since isResumed is set in onResume and cleared in onPause.
                if (isResumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook66854.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Branch order matters: app URIs come first, then fixed schemes, then the external-links
         * rule, and only then the special WebView URLs; the first matching branch wins.
         */
        private boolean handleUriOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriClassifier.isAppUri(uri)) {
                // open the URI outside the WebView
                if (!ExternalIntentLauncher.openUri(Facebook66854.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriClassifier.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Returning true here keeps the WebView from trying to load the URI whether or not
                // the external open succeeded.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is converted by UriClassifier.toDialUri and passed through
                // UriRewriter with a fixed argument before opening the dialer, which lets the user
                // confirm rather than calling directly.
                startIntentOrToast(Intent.ACTION_DIAL, UriRewriter.rewrite(UriClassifier.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The scheme string itself is passed as the second argument to
                // ExternalIntentLauncher.createIntent; the boolean result is ignored because the
                // WebView must not load the URI either way.
                launchUriWithPackage(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,UriRewriter.rewrite(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,UriRewriter.rewrite(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,UriRewriter.rewrite(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,UriRewriter.rewrite(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksEnabled) {
                Uri rewritten = null;
                String rewrittenUrl = null;
                try {
                    if (UriClassifier.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    rewritten = UriRewriter.rewrite(uri);
                    rewrittenUrl = rewritten.toString();
                    try {
                        ExternalIntentLauncher.openUrl(view.getContext(), rewrittenUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = rewrittenUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriClassifier.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriClassifier.formatDisplay(UriClassifier.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (rewritten != null) {
                            // Prevent loading of rewritten Uri within current browser
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriClassifier.toDisplayString(rewritten)), Toast.LENGTH_SHORT).show();
                            lastUrl = rewrittenUrl;
                            return true;
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriClassifier.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                // Reached after a failure that produced no rewritten URI; the URL is remembered
                // and blocked from loading in the WebView.
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // loaded by the WebView itself
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean shouldHandleAsUri = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    shouldHandleAsUri = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (shouldHandleAsUri) {
                    handleUriOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                // The blank page itself is never loaded through this path; true is returned after
                // replaying.
                return true;
            } else {
                // Ordinary URLs not claimed by any branch above are loaded by the WebView.
                lastUrl = url;
                return false;
            }
            // Reached only from the empty android_asset/webkit branch, letting the WebView load
            // that URL itself.
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing pageLoading lets onCreateOptionsMenu know not to start the indicator if the
            // menu is created later.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies set during the page load are flushed to persistent storage once the page
            // completes.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history on the blank page means back navigation cannot return to the
                // blank placeholder or to the pages before the error.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps pointing at the real page, which Retry
            // and the refresh menu item reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // refreshItem may still be null here if the menu is not created yet;
            // onCreateOptionsMenu then starts the indicator using pageLoading.
            startLoadingIndicator();
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError error) {
            // Both onReceivedError overloads reduce the error to its URL and share
            // handleLoadError, so the currentUrl check applies on every platform level.
            String url = webResourceRequest.getUrl().toString();

            handleLoadError(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Once the render process is gone the WebView cannot be used, so it is destroyed and
            // the field nulled; the other activity methods check webView for null before using it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true tells the platform the crash was handled, so the app process is not
            // killed with the renderer.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked outright and recorded in lastUrl without reaching
            // handleUriOverride.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUriOverride(view, uri);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            // The request-based overload and the string overload both end in handleUriOverride, so
            // the routing rules are the same on every platform level.
            Uri uri = webResourceRequest.getUrl();

            return handleUriOverride(view, uri);
        }
    }

    /*** START Framework Defined Functions ***/

    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Shared by all instances of the activity since the field is static; isParentReachable queries
     * it with this activity and "material".
     */
    private static ParentReachabilityHelper parentHelper = new ParentReachabilityHelper();

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from WindowColorResolver only
     * while it still holds -1.
     */
    int windowColor = -1;
    private int state = -1;
    private boolean isResumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished; it bridges the gap when loading starts
     * before the menu and refresh item exist.
     */
    private boolean pageLoading = false;
    private String currentUrl;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failed call is silently ignored, and a null webView makes this a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view serves as the loading indicator;
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook66854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(Facebook66854.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check keeps a colour already held in windowColor from being overwritten when
        // onCreate runs.
        if (windowColor == -1) {
            windowColor = WindowColorResolver.resolve(this);
        }

	    setToolbarTitle(R.string.Facebook66854_activity_title);

        CookieSyncManager.createInstance(this);

        // onCreate looks up R.id.webView1 here and R.id.contentAdLayout at its end.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting are applied only on API 21 and
        // above, where those WebView and CookieManager methods exist.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so zooming is by pinch
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // open the file in an external application

                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                // Passing the server's MIME type lets the system choose a viewer by content type
                // rather than by URL alone.
                fileIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(fileIntent);
                } catch (ActivityNotFoundException e) {
                    // Failed to open the file in an external application so
                    // try opening the URL instead.
                    ExternalIntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so pageName may be null here;
            // the check below handles that.
            pageName = intent.getStringExtra("com.melrolio.StevenFurtickTeachings.NAVIGATION_PAGE");
        }

        // Load order: a navigation page extra wins, then saved WebView state, then the default URL
        // string resource.
        if (pageName != null && !pageName.equals("")) {
            // The page name is appended to the asset prefix as-is with no separator added, e.g.
            // "/a.html" yields the prefix followed by "/a.html".
            String url =  "file:///android_asset/Facebook66854".concat(pageName);
	        webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Restores the WebView's back/forward list and current page saved in
                // onSaveInstanceState, instead of loading the default page afresh.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook66854_webview_content));
            }
        }

        /*** START Calls to Prospective Features ***/

        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        /*** END Calls to Prospective Features ***/
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        /*** START Calls to Prospective Features ***/

        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, onPageStarted could not expand the
        // item, so the indicator is started here.
        if (pageLoading) {
            startLoadingIndicator();
        }

        /*** END Calls to Prospective Features ***/

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content banner is loaded again into the same layout when the base class signals a
        // delayed ad load.
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is null here if onRenderProcessGone already destroyed the WebView.
        if (webView != null) {
            webView.destroy();
        }
   }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        /*** START Calls to Prospective Features ***/

        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        /*** END Calls to Prospective Features ***/
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh: {

                if (webView != null) {
                    if (currentUrl != null) {
                        // Loading currentUrl instead of calling reload means that after a load
                        // error, with about:blank showing, refresh retries the page that failed
                        // rather than the blank page.
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Request code of the location permission request, answered in onRequestPermissionsResult.
     */
    private static final int GEOLOCATION_REQUEST_CODE = 1;

    @Override
    public void onPause() {
        super.onPause();

        /*** START Calls to Prospective Features ***/

        invokeWebViewMethod("onPause");

        /*** END Calls to Prospective Features ***/

        CookieSyncManager.getInstance().stopSync();

        // Clearing isResumed stops handleLoadError from showing its dialog while the activity is
        // in the background.
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GEOLOCATION_REQUEST_CODE: {
                // Without a parked callback and origin the result is passed on to the superclass
                // rather than consumed here.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // Granted only if at least one result exists and every result is granted: an
                    // empty array, as from an interrupted request, denies, and [granted, denied]
                    // also denies.
                    boolean granted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Clearing the parked callback after answering means a later result cannot
                    // deliver a second answer to the same prompt.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /*** START Calls to Prospective Features ***/

        invokeWebViewMethod("onResume");

        /*** END Calls to Prospective Features ***/

        CookieSyncManager.getInstance().startSync();

        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's navigation state so onCreate can restore it when no page extra
            // is supplied.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
   }

    @Override
    public void onStop() {
        super.onStop();
   }

    @ Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /*** END Framework Defined Functions ***/

}
