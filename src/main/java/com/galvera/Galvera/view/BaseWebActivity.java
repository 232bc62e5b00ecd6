/*
 * Base activity that hosts a GalveraOverlayView page and reports its result in two ways: the
 * normal activity result, and a ResultReceiver passed in the launching intent under
 * "GalveraResultReceiver". Subclasses call initWebView, which creates the overlay once, attaches
 * the bridge as a JavaScript interface on its inner web view, and loads a URL. storeResult records
 * the code and bundle that finish later sends to the receiver. onDestroy tears the overlay down,
 * and pause and resume are forwarded to its panels.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraWebAppBridge;
import com.galvera.Galvera.config.ConfigStore;

public class BaseWebActivity
extends Activity {
    /**
     * Defaults to 0, so finishing without a storeResult call sends code 0 and a null bundle to the
     * receiver.
     */
    protected int resultCode = 0;
    public Bundle resultData = null;
    protected GalveraWebAppBridge webAppBridge = null;
    protected GalveraOverlayView webView = null;

    private ResultReceiver getResultReceiver() {
        return (ResultReceiver)this.getIntent().getParcelableExtra("GalveraResultReceiver");
    }

    public final void storeResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
        Intent intent = new Intent();
        intent.putExtra("data", bundle);
        this.setResult(resultCode, intent);
    }

    /**
     * Only the first call builds the view and the bridge; later calls reuse them and just load the
     * URL again. The launching intent must carry extras, because getExtras() is dereferenced
     * directly.
     */
    protected final void initWebView() {
        if (this.webView == null) {
            this.webView = new GalveraOverlayView(this);
            this.webAppBridge = new GalveraWebAppBridge(this.webView);
            JsInterfaceRegistry.addInterface(this.webView.panels.webView, this.webAppBridge, "everyplaynative");
            this.webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // With no "url" extra, the page loaded is the configured base-URL string followed directly
        // by the default-path string, joined with no separator added.
        this.webView.loadUrl(this.getIntent().getExtras().getString("url", ConfigStore.getString("kGalveraBaseWebUrlKey") + ConfigStore.getString("kGalveraDefaultPathKey")));
    }

    public final void finishWithResult(int resultCode, Bundle bundle) {
        this.storeResult(resultCode, bundle);
        this.finish();
    }

    public final GalveraOverlayView getWebView() {
        return this.webView;
    }

    @Override
    public void finish() {
        super.finish();
        if (this.getResultReceiver() != null) {
            this.getResultReceiver().send(this.resultCode, this.resultData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle bundle = null;
        if (intent != null) {
            // Failures while reading the extra are swallowed, so a malformed result intent still
            // reaches ActivityLauncher, with a null bundle.
            try {
                bundle = intent.getBundleExtra("data");
            }
            catch (Exception exception) {}
        }
        StringBuilder stringBuilder = new StringBuilder("onActivityResult ");
        stringBuilder.append(requestCode);
        stringBuilder.append(" ");
        stringBuilder.append(resultCode);
        stringBuilder.append(" ");
        stringBuilder.append(bundle);
        ActivityLauncher.onActivityResult(requestCode, resultCode, intent, bundle);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        GalveraActivityCallbacks.registerCallbacks(this.getApplication());
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: detach the view from its parent, remove the interface under the name
        // initWebView registered, destroy the bridge, release the view, then null both fields so a
        // later initWebView builds fresh ones.
        if (this.webView != null) {
            ViewUtils.removeFromParent(this.webView);
            JsInterfaceRegistry.removeInterface(this.webView.panels.webView, "everyplaynative");
            this.webAppBridge.destroy();
            this.webView.release();
            this.webAppBridge = null;
            this.webView = null;
        }
    }

    @Override
    protected void onPause() {
        // panels can be null, so both pause and resume check it as well as webView.
        if (this.webView != null && this.webView.panels != null) {
            this.webView.panels.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.webView != null && this.webView.panels != null) {
            this.webView.panels.resume();
        }
    }
}
