/*
 * Builds MainActivity through Robolectric's full setup with a launcher intent, and takes the
 * object that onCreate registered with the WebView under the name KeshiBridge, so tests call it as
 * the page's JavaScript would. answer() runs the tasks queued on the main looper and reads the
 * last JavaScript the WebView was asked to evaluate.
 */
package com.drarilio.keshi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as the launcher starts it, and its bridge called as the page calls it. */
final class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final KeshiBridge bridge;

    Page() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        bridge = (KeshiBridge) shadowOf(activity.web).getJavascriptInterface("KeshiBridge");
    }

    /** What window.__keshiNative.done(id, json) was handed, waiting up to ten seconds. */
    JSONObject answer(String id) throws Exception {
        // The quoted id and the comma are part of the prefix, so an answer for another id never
        // matches: id f1 gives ...done("f1",.
        String call = "window.__keshiNative&&window.__keshiNative.done(" + JSONObject.quote(id) + ",";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent script is visible, so a later evaluation hides an earlier
            // answer.
            String js = shadowOf(activity.web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(call)) {
                // The rest begins with a JSON string literal; JSONTokener reads just that value
                // and unquotes it, so "{\"status\":201}" becomes the object {"status":201}.
                return new JSONObject((String) new JSONTokener(js.substring(call.length())).nextValue());
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer for " + id);
    }
}
