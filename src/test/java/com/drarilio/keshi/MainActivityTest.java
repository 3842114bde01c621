/*
 * Checks MainActivity and the bridge's non-biometric calls under Robolectric: how the launcher
 * starts the screen, storage that outlives an activity, the clipboard, opening links, bar colours
 * and the version. Each test builds its own Page and calls the bridge directly, as the page's
 * JavaScript would.
 */
package com.drarilio.keshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherStartsThePageWithTheBridge() throws Exception {
        Page p = new Page();
        // The launch intent is resolved from the manifest, so this checks that the launcher opens
        // MainActivity.
        Intent launch = p.activity.getPackageManager()
                .getLaunchIntentForPackage(p.activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(R.style.Theme_Keshi, p.activity.getThemeResId());
        ViewGroup content = p.activity.findViewById(android.R.id.content);
        // setContentView(web) makes the WebView the only child of the content frame.
        assertEquals(p.activity.web, content.getChildAt(0));
        assertTrue(p.activity.web.getSettings().getJavaScriptEnabled());
        assertNotNull(p.bridge);
        assertEquals("file:///android_asset/index.html",
                shadowOf(p.activity.web).getLastLoadedUrl());
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one string; the page must know window.__keshiNative, the object Page.answer expects
        // answers to be passed to.
        String page = new Scanner(p.activity.getAssets().open("index.html")).useDelimiter("\\A").next();
        assertTrue(page.contains("window.__keshiNative"));
        p.controller.destroy();
    }

    @Test
    public void storageOutlivesTheActivityUntilRemovedOrCleared() {
        Page first = new Page();
        assertTrue(first.bridge.storeSet("wallet", "{\"a\":1}"));
        assertTrue(first.bridge.storeSet("lang", "en"));
        // Destroying the activity runs bridge.shutdown, and the next Page is a new activity, so
        // values it still reads were kept outside the activity.
        first.controller.destroy();

        Page again = new Page();
        assertEquals("{\"a\":1}", again.bridge.storeGet("wallet"));
        // A value that cannot be written leaves the earlier one.
        assertFalse(again.bridge.storeSet("wallet", null));
        assertEquals("{\"a\":1}", again.bridge.storeGet("wallet"));
        again.bridge.storeRemove("wallet");
        assertNull(again.bridge.storeGet("wallet"));
        assertEquals("en", again.bridge.storeGet("lang"));
        again.bridge.storeClear();
        assertNull(again.bridge.storeGet("lang"));
        again.controller.destroy();

        // A third activity after storeClear still finds nothing, so the clear reached the stored
        // data.
        assertNull(new Page().bridge.storeGet("lang"));
    }

    @Test
    public void copyMarksTheClipSensitiveAndPasteReadsIt() {
        Page p = new Page();
        // An empty clipboard gives an empty string rather than null.
        assertEquals("", p.bridge.paste());
        p.bridge.copy("seed words");
        ClipboardManager cm = (ClipboardManager) p.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // IS_SENSITIVE is the flag that asks Android not to show a preview of the copied text.
        assertTrue(clip.getDescription().getExtras()
                .getBoolean("android.content.extra.IS_SENSITIVE"));
        assertEquals("seed words", p.bridge.paste());
    }

    @Test
    public void openUrlStartsAViewIntentAndSurvivesNoBrowser() {
        Page p = new Page();
        p.bridge.openUrl("https://example.org/tx");
        Intent i = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/tx", i.getDataString());

        // With this set, Robolectric throws ActivityNotFoundException when nothing resolves the
        // intent, the case openInBrowser catches, so no activity is recorded as started.
        shadowOf(p.activity.getApplication()).checkActivities(true);
        p.bridge.openUrl("https://example.org/none");
        assertNull(shadowOf(p.activity).getNextStartedActivity());
    }

    @Test
    public void themePaintsBothBars() {
        Page p = new Page();
        Window w = p.activity.getWindow();
        p.bridge.theme(true);
        assertEquals(p.activity.getColor(R.color.paper_dark), w.getStatusBarColor());
        assertEquals(p.activity.getColor(R.color.paper_dark), w.getNavigationBarColor());
        // Dark bars must clear the light-status flag so the icons turn light; light bars must set
        // it.
        assertEquals(0, w.getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        p.bridge.theme(false);
        assertEquals(p.activity.getColor(R.color.paper_light), w.getStatusBarColor());
        assertEquals(p.activity.getColor(R.color.paper_light), w.getNavigationBarColor());
        assertTrue((w.getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void versionIsTheManifestsVersionName() {
        // Under Robolectric the manifest's versionName is 1.0, and version() must report it
        // unchanged.
        assertEquals("1.0", new Page().bridge.version());
    }
}
