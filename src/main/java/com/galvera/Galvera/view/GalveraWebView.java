/*
 * WebView subclass that runs JavaScript in the page and routes page events back to Java. setMode
 * needs a non-null Mode and configures settings, clients and JavaScript interfaces. It also tries
 * to reach an internal core object by reflection so runJavascript can send scripts as messages,
 * with ScriptRunner as the fallback. invokeCallback pairs each script with a numbered
 * MarkerListener that CallbackInterface later resolves. PageClient injects settings and input
 * helpers after a finished SOCIAL page, then routes http navigations through the page's
 * window.navigate, and sends links to other hosts out of the view. setListener and the overridden
 * client setters keep one WebEventListener shared by this view and both clients.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraWebViewClient;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.MarkerListener;
import com.galvera.Galvera.communication.WebEventListener;
import com.galvera.Galvera.communication.WebTitleChromeClient;
import com.galvera.Galvera.communication.tests.ListenerRegistry;
import com.galvera.Galvera.communication.resources.ResourceInterceptor;
import com.galvera.Galvera.config.ConfigStore;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.util.DeviceUtils;
import com.galvera.Galvera.common.ThemeColors;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GalveraWebView
extends WebView {
    /**
     * Pending callbacks keyed by the id sent to the page; an entry stays until its result arrives
     * and is then removed.
     */
    private SparseArray<MarkerListener> callbacks;
    /**
     * Ids start at 0 and only grow, so two pending callbacks never share an id.
     */
    private AtomicInteger callbackIds;
    private WebChromeClient chromeClient;
    /**
     * URL of the last load error. onPageFinished does not notify the listener for a page whose url
     * equals it, and the direct-load branch of loadUrl clears it.
     */
    private String failedUrl;
    private WebEventListener listener = null;
    private Mode mode;
    /**
     * Set when a page finishes and reset when the next one starts, so the SOCIAL setup in
     * onPageFinished runs once per load.
     */
    private boolean pageFinished;
    private Method sendMessageMethod;
    /**
     * Turned on after a SOCIAL page notifies the listener and off by any load error; while on,
     * http URLs go through in-page navigation instead of a full load.
     */
    private boolean useJsNavigation;
    private WebViewClient viewClient;
    /**
     * Non-null only when the reflection in setMode found the core; sendMessageMethod is non-null
     * only if its sendMessage method was also found.
     */
    private Object webViewCore;

    public GalveraWebView(Context context) {
        super(context);
        this.pageFinished = false;
        this.failedUrl = null;
        this.mode = null;
        this.chromeClient = null;
        this.viewClient = null;
        this.useJsNavigation = false;
        this.callbacks = new SparseArray();
        this.callbackIds = new AtomicInteger();
    }

    public GalveraWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.pageFinished = false;
        this.failedUrl = null;
        this.mode = null;
        this.chromeClient = null;
        this.viewClient = null;
        this.useJsNavigation = false;
        this.callbacks = new SparseArray();
        this.callbackIds = new AtomicInteger();
    }

    public GalveraWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.pageFinished = false;
        this.failedUrl = null;
        this.mode = null;
        this.chromeClient = null;
        this.viewClient = null;
        this.useJsNavigation = false;
        this.callbacks = new SparseArray();
        this.callbackIds = new AtomicInteger();
    }

    /**
     * Example: the first call with script "getUser()" stores the listener under id 0 and runs
     * callback(0, getUser()) on the page's callback object. The script is inserted as a raw
     * expression, not a quoted string, so it must be valid JavaScript whose value the page passes
     * back.
     */
    public final void invokeCallback(String script, MarkerListener markerListener) {
        int callbackId = this.callbackIds.getAndIncrement();
        this.callbacks.put(callbackId, markerListener);
        this.runJavascript(String.format("everyplaycallback.callback(%d, %s)", callbackId, script));
    }

    /**
     * Both paths post to the view's UI thread, so the script runs after this method returns and
     * the method can be called from any thread.
     */
    public final void runJavascript(final String script) {
        if (this.sendMessageMethod != null) {
            this.post(new Runnable(){

                @Override
                public final void run() {
                    // message code for running a JavaScript string on the WebViewCore
                    Message message = Message.obtain(null, 194, script);
                    try {
                        StringBuilder stringBuilder = new StringBuilder("Running JS string using sendMessage method: ");
                        stringBuilder.append(script);
                        GalveraWebView.this.sendMessageMethod.invoke(GalveraWebView.this.webViewCore, new Object[]{message});
                    }
                    catch (Throwable throwable) {
                        // A failure is only logged; the script is not retried through
                        // ScriptRunner.
                        DeviceLog.error("Failed to evaluate javascript using send message!");
                    }
                }
            });
        } else {
            // ScriptRunner decides at run time whether this prefixed string goes to
            // evaluateJavascript or to loadUrl.
            this.post(new ScriptRunner("javascript:" + script, this));
        }
    }

    /**
     * data's toString() is inserted raw, so a JSONObject becomes a JavaScript literal:
     * sendEvent("ready", {"a":1}) runs window.webview_events.process("ready", {"a":1}). A null
     * data throws inside the try, which logs a warning and sends nothing.
     */
    public final void sendEvent(String name, Object data) {
        String json;
        try {
            json = data.toString();
        }
        catch (Exception exception) {
            DeviceLog.warning("Problems creating jsonString");
            return;
        }
        this.runJavascript(String.format("window.webview_events.process(\"%s\", %s)", name, json));
    }

    /**
     * Calls mode.name() right away, so a null Mode throws before any setup is done.
     */
    public final void setMode(Mode mode) {
        this.mode = mode;
        StringBuilder stringBuilder = new StringBuilder("Mode: ");
        stringBuilder.append(this.mode.name());
        // look up the hidden WebViewCore so scripts can be sent as messages
        Object provider = this;
        Class<?> providerClass = WebView.class;
        try {
            Field providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            provider = providerField.get(this);
            providerClass = provider.getClass();
        }
        catch (Throwable throwable) {
            // no provider, fall back to the WebView class itself
        }
        // If no core field exists, or it lacks sendMessage, sendMessageMethod stays null and
        // runJavascript uses ScriptRunner.
        try {
            Field coreField = providerClass.getDeclaredField("mWebViewCore");
            coreField.setAccessible(true);
            this.webViewCore = coreField.get(provider);
            if (this.webViewCore != null) {
                this.sendMessageMethod = this.webViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
                this.sendMessageMethod.setAccessible(true);
            }
        }
        catch (Throwable throwable) {
            // WebViewCore is not available on this WebView
        }
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without a cache directory, the app cache and DOM storage settings further down are
        // skipped entirely.
        String cachePath = null;
        if (this.getContext() != null && this.getContext().getCacheDir() != null) {
            cachePath = this.getContext().getCacheDir().toString();
        }
        this.getSettings().setSupportZoom(false);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setLightTouchEnabled(false);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.getSettings().setSupportMultipleWindows(false);
        this.getSettings().setPluginState(WebSettings.PluginState.OFF);
        this.getSettings().setAllowFileAccess(false);
        this.getSettings().setSavePassword(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setClickable(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // A scale of 0 leaves the initial zoom to the WebView's default.
        this.setInitialScale(0);
        // Both calls use the theme's "brand-core" colour, so the view shows it wherever the page
        // has not painted.
        ViewUtils.setBackgroundCompat(this, new ColorDrawable(Color.parseColor(ThemeColors.getColor("brand-core"))));
        this.setBackgroundColor(Color.parseColor(ThemeColors.getColor("brand-core")));
        // A client set before setMode is kept, not replaced, and it already got the listener
        // through the setter overrides.
        if (this.viewClient == null) {
            this.viewClient = new PageClient();
            this.setWebViewClient(this.viewClient);
        }
        if (this.chromeClient == null) {
            this.chromeClient = new ChromeClient();
            this.setWebChromeClient(this.chromeClient);
        }
        if (cachePath != null) {
            // The cache limit is 10485760 bytes, that is 10 MiB. The app cache is enabled only on
            // releases above ECLAIR_MR1.
            this.getSettings().setAppCacheEnabled(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1);
            this.getSettings().setDomStorageEnabled(true);
            this.getSettings().setAppCacheMaxSize(10485760L);
            this.getSettings().setAppCachePath(cachePath);
        }
        GalveraWebViewInputExtensions galveraWebViewInputExtensions = new GalveraWebViewInputExtensions(this);
        Object callbackInterface = new CallbackInterface();
        JsInterfaceRegistry.addInterface(this, galveraWebViewInputExtensions, "everyplayinput");
        JsInterfaceRegistry.addInterface(this, callbackInterface, "everyplaycallback");
        // Above FROYO, the listener returns true to consume each long press, so the WebView's own
        // long-press handling does not run.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            this.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public final boolean onLongClick(View view) {
                    return true;
                }
            });
            this.setLongClickable(false);
        }
    }

    @Override
    public void destroy() {
        // Also removes the interface that BaseWebActivity registered on this view, while the view
        // is still valid, before super.destroy().
        JsInterfaceRegistry.removeInterface(this, "everyplaynative");
        JsInterfaceRegistry.removeInterface(this, "everyplayinput");
        JsInterfaceRegistry.removeInterface(this, "everyplaycallback");
        super.destroy();
        // Clears the listener field held by each client, so neither client keeps the
        // WebEventListener after destroy.
        if (this.chromeClient != null && this.chromeClient instanceof WebTitleChromeClient) {
            ((WebTitleChromeClient)this.chromeClient).listener = null;
        }
        this.chromeClient = null;
        if (this.viewClient != null && this.viewClient instanceof GalveraWebViewClient) {
            ((GalveraWebViewClient)this.viewClient).listener = null;
        }
        this.viewClient = null;
        // Only now: the setters would forget the clients before they let go of the listener.
        this.setWebChromeClient(null);
        this.setWebViewClient(null);
        if (this.listener != null) {
            this.listener = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        new StringBuilder().append(this.useJsNavigation).append(", ").append(url).append(", ").append(url.startsWith("http"));
        if (this.useJsNavigation && url != null && url.startsWith("http")) {
            // keep the url inside the quoted script literal
            String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
            this.runJavascript(String.format("try { window.navigate('%s') } catch(e) { document.location = '%s' }", escapedUrl, escapedUrl));
        } else {
            this.failedUrl = null;
            super.loadUrl(url);
        }
    }

    /**
     * Pushes the listener into the clients already set; clients set later receive it from the
     * setter overrides.
     */
    public void setListener(WebEventListener listener) {
        this.listener = listener;
        if (this.viewClient != null && this.viewClient instanceof GalveraWebViewClient) {
            ((GalveraWebViewClient)this.viewClient).listener = this.listener;
        }
        if (this.chromeClient != null && this.chromeClient instanceof WebTitleChromeClient) {
            ((WebTitleChromeClient)this.chromeClient).listener = this.listener;
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        // A NullPointerException from the platform setter is swallowed and the field is still
        // updated, so destroy's null call always clears chromeClient.
        try {
            super.setWebChromeClient(webChromeClient);
        }
        catch (NullPointerException nullPointerException) {
            new StringBuilder("Exception caught:").append(nullPointerException);
        }
        this.chromeClient = webChromeClient;
        // Only a non-null listener is copied, so setting a client never clears a listener it
        // already holds.
        if (webChromeClient instanceof WebTitleChromeClient && this.listener != null) {
            ((WebTitleChromeClient)this.chromeClient).listener = this.listener;
        }
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        try {
            super.setWebViewClient(webViewClient);
        }
        catch (NullPointerException nullPointerException) {
            new StringBuilder("Exception caught:").append(nullPointerException);
        }
        this.viewClient = webViewClient;
        if (webViewClient instanceof GalveraWebViewClient && this.listener != null) {
            ((GalveraWebViewClient)this.viewClient).listener = this.listener;
        }
    }

    /**
     * SOCIAL enables page setup and the host check, AUTH enables only the host check, and BROWSER
     * enables neither and also turns off resource interception.
     */
    public enum Mode {
        SOCIAL,
        AUTH,
        BROWSER;
    }

    public final class ChromeClient
    extends WebTitleChromeClient {
        /**
         * Shortens a path-like sourceId to its last segment; new File throws only on a null
         * sourceId, which is then kept as it is.
         */
        @Override
        public final void onConsoleMessage(String message, int lineNumber, String sourceId) {
            File sourceFile = null;
            try {
                sourceFile = new File(sourceId);
            }
            catch (Exception exception) {
                // keep the raw source id
            }
            if (sourceFile != null && sourceFile.getName() != null) {
                sourceId = sourceFile.getName();
            }
            StringBuilder stringBuilder = new StringBuilder("JavaScript (sourceId=");
            stringBuilder.append(sourceId);
            stringBuilder.append(", line=");
            stringBuilder.append(lineNumber);
            stringBuilder.append("): ");
            stringBuilder.append(message);
        }

        @Override
        public final void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is reached it is raised to twice the required size; for example,
            // 4 MB required gives an 8 MB quota.
            quotaUpdater.updateQuota(2L * requiredStorage);
        }
    }

    public final class PageClient
    extends GalveraWebViewClient {
        @Override
        public final void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Re-applies the registry's interfaces to this view on both page start and page
            // finish.
            JsInterfaceRegistry.restoreInterfaces(webView);
            // Runs only in SOCIAL mode and only on the first finish since the last page start.
            if (GalveraWebView.this.mode == Mode.SOCIAL && !GalveraWebView.this.pageFinished) {
                JSONObject settings = DeviceUtils.getSettingsJson();
                // The date picker snippet is injected only on JELLY_BEAN_MR2 and earlier.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    GalveraWebView.this.runJavascript(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
                }
                // Native text inputs need both device support and the registry value
                // "native_inputs" set to "on".
                if (GalveraDevice.supportsNativeInputs() && ListenerRegistry.getValue("native_inputs").equalsIgnoreCase("on")) {
                    GalveraWebView.this.runJavascript(GalveraWebViewInputExtensions.textInputJsSnippet(GalveraWebView.this.getResources().getString(R.string.galvera_done_text)));
                }
                GalveraWebView.this.runJavascript("window.settings = " + settings.toString());
                // Example: an error on page A sets failedUrl to A, so the finish for A skips
                // onMessage and leaves JS navigation off; a later successful page clears failedUrl
                // and turns JS navigation on.
                if (GalveraWebView.this.listener != null && (GalveraWebView.this.failedUrl == null || !GalveraWebView.this.failedUrl.equals(url))) {
                    GalveraWebView.this.useJsNavigation = true;
                    GalveraWebView.this.listener.onMessage(url);
                    GalveraWebView.this.failedUrl = null;
                }
            }
            if (!GalveraWebView.this.pageFinished) {
                GalveraWebView.this.pageFinished = true;
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            JsInterfaceRegistry.restoreInterfaces(webView);
            super.onPageStarted(webView, url, bitmap);
            GalveraWebView.this.pageFinished = false;
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(errorCode);
            stringBuilder.append(" (");
            stringBuilder.append(failingUrl);
            stringBuilder.append(") ");
            stringBuilder.append(description);
            // This is PageClient's own inherited listener field, the one setListener fills, so the
            // error reaches the same WebEventListener.
            if (this.listener != null) {
                GalveraWebView.this.failedUrl = failingUrl;
                this.listener.onUrlChanged(failingUrl);
            }
            // Any error turns JS navigation off, so the next http loadUrl does a full load and
            // clears failedUrl.
            if (GalveraWebView.this.useJsNavigation) {
                GalveraWebView.this.useJsNavigation = false;
            }
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // In every mode except BROWSER, including a null mode, each request goes through
            // ResourceInterceptor; a null result lets the WebView fetch the resource normally.
            if (GalveraWebView.this.mode != Mode.BROWSER) {
                return ResourceInterceptor.intercept(url);
            }
            return null;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean overridden = false;
            if (url == null) return overridden;
            // Outside SOCIAL and AUTH, including a null mode, returning false leaves loading to
            // the WebView.
            if (GalveraWebView.this.mode != Mode.SOCIAL && GalveraWebView.this.mode != Mode.AUTH) {
                if (GalveraWebView.this.mode == Mode.BROWSER) {
                }
                return overridden;
            }
            URL referenceUrl = null;
            URL targetUrl = null;
            try {
                referenceUrl = new URL(ConfigStore.getString("kGalveraBaseWebUrlKey"));
                targetUrl = new URL(url);
            }
            catch (Exception exception) {
                DeviceLog.error("Couldn't create reference url");
            }
            // If either URL fails to parse, the WebView loads the link itself. A link whose host
            // matches the base URL's host, case ignored, stays in this view. Any other host is
            // handed to OpenRequests, and returning true stops this view from loading it.
            if (referenceUrl == null) return overridden;
            if (targetUrl == null) return overridden;
            if (referenceUrl.getHost().equalsIgnoreCase(targetUrl.getHost())) return overridden;
            // links to other hosts open outside of this view
            OpenRequests.openBrowserDefault(url, OpenRequests.OpenType.NEW_ACTIVITY, true, false, new ActivityResultListener(){

                @Override
                public final void onActivityResult(int resultCode, Intent intent, Bundle bundle) {
                }
            });
            return true;
        }
    }

    /**
     * The <callback> object: the page hands each invokeCallback result back through callback(id,
     * result), which passes it to the listener stored under id, once, on the UI thread.
     */
    public final class CallbackInterface {
        /**
         * JavascriptInterface methods run on a WebView background thread, hence the post before
         * the SparseArray is touched.
         */
        @JavascriptInterface
        public void callback(final int id, final String result) {
            GalveraWebView.this.post(new Runnable(){

                @Override
                public final void run() {
                    MarkerListener markerListener = GalveraWebView.this.callbacks.get(id);
                    if (markerListener != null) {
                        GalveraWebView.this.callbacks.remove(id);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", result);
                        // The listener receives the id as a string, for example "0", next to the
                        // bundle that holds the page's result.
                        markerListener.onListenerResult(bundle, String.valueOf(id));
                    }
                }
            });
        }
    }

    /**
     * Runs one script on the UI thread. On KitKat and later it calls evaluateJavascript found by
     * reflection, and any failure there returns without trying loadUrl. Before KitKat it goes
     * through the outer view's loadUrl.
     */
    private final class ScriptRunner
    implements Runnable {
        private String script = null;
        private WebView webView = null;

        public ScriptRunner(String script, WebView webView) {
            this.script = script;
            this.webView = webView;
        }

        @Override
        public final void run() {
            if (this.script != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    StringBuilder stringBuilder = new StringBuilder("Using KitKat evaluateJavascript: ");
                    stringBuilder.append(this.script);
                    try {
                        Method method = WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class);
                        // A null ValueCallback means the script's return value is discarded.
                        method.invoke(this.webView, this.script, null);
                        return;
                    }
                    catch (Exception exception) {
                        return;
                    }
                }
                try {
                    GalveraWebView.this.loadUrl(this.script);
                    StringBuilder stringBuilder = new StringBuilder("Runner loadURL ran: ");
                    stringBuilder.append(this.script);
                    return;
                }
                catch (Exception exception) {
                    DeviceLog.error("Error while processing JavaScriptString!");
                    return;
                }
            }
            DeviceLog.error("Could not process JavaScript, the string is NULL");
        }
    }

}
