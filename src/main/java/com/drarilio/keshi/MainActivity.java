/*
 * The one screen: a WebView showing the wallet's page from the app's assets, with KeshiBridge
 * added as its JavaScript interface. The bridge answers slow calls through web, opens links through
 * openInBrowser() and repaints the system bars through applyTheme().
 */
package com.drarilio.keshi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public final class MainActivity extends Activity {

    WebView web;
    private KeshiBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manifest starts this activity in the splash theme.
        setTheme(R.style.Theme_Keshi);
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new KeshiBridge(this, web.getSettings().getUserAgentString());
        web.addJavascriptInterface(bridge, "KeshiBridge");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        super.onDestroy();
    }

    void openInBrowser(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Nothing on the phone opens this link.
        }
    }

    /** Dark bars get light icons, light bars dark ones. */
    void applyTheme(boolean dark) {
        int color = getColor(dark ? R.color.paper_dark : R.color.paper_light);
        Window w = getWindow();
        w.setStatusBarColor(color);
        w.setNavigationBarColor(color);
        w.getDecorView().setSystemUiVisibility(dark ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
