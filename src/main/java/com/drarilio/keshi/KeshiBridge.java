/*
 * Exposes Store, Net and Biometrics to the WebView page through @JavascriptInterface methods.
 * Quick calls return directly; slow ones take an id from the page and answer later through
 * reply(), which runs JavaScript on the UI thread. fetch() runs on a pool of six threads and keeps
 * its Net.Call in calls so that fetchAbort() can reach it. It parks the response body in bodies
 * until fetchTake() collects it, so the page gets the head first and the bytes in a second call.
 * Biometric calls move to the UI thread because the prompt needs the activity.
 */
package com.drarilio.keshi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the page can get from the phone: storage, the network, fingerprint or
 * face unlock, the clipboard and the system bar colours.
 *
 * Asynchronous answers go back to the page through
 * window.__keshiNative.done(id, json).
 */
public final class KeshiBridge {

    private final MainActivity act;
    private final Store store;
    private final Net net;
    private final Biometrics bio;
    /**
     * At most six fetches run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(6);

    /** fetch id -> the call, so the page can abort one that is taking too long. */
    private final ConcurrentHashMap<String, Net.Call> calls = new ConcurrentHashMap<>();
    /** fetch id -> raw bytes, taken once the head of the answer has gone back. */
    private final ConcurrentHashMap<String, byte[]> bodies = new ConcurrentHashMap<>();

    KeshiBridge(MainActivity act, String userAgent) {
        this.act = act;
        this.store = new Store(act);
        this.net = new Net(userAgent);
        this.bio = new Biometrics(act);
    }

    void shutdown() {
        // shutdownNow interrupts running fetches and drops queued ones, so queued ids never get a
        // reply.
        pool.shutdownNow();
    }

    /** Hand an answer back to the page, by arranging a call into it. */
    private void reply(final String id, final String json) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                // JSONObject.quote turns id and json into JavaScript string literals, whatever
                // they contain; the page parses json itself, and the guard skips the call when
                // window.__keshiNative is not defined.
                act.web.evaluateJavascript("window.__keshiNative&&"
                        + "window.__keshiNative.done(" + JSONObject.quote(id) + ","
                        + JSONObject.quote(json) + ")", null);
            }
        });
    }

    /**
     * Takes the message first and the code second, the reverse of Biometrics.error, and builds
     * {"error":message,"code":code}.
     */
    private static String error(String message, String code) {
        try {
            return new JSONObject().put("error", message).put("code", code).toString();
        } catch (Exception e) {
            return "{\"error\":\"error\"}";
        }
    }

    /* storage */

    @JavascriptInterface
    public String storeGet(String key) {
        // Answers from the Store cache after the first read; a key with no value gives null.
        return store.get(key);
    }

    @JavascriptInterface
    public boolean storeSet(String key, String value) {
        // Any exception from the write, including one from a null value, becomes false, and the
        // earlier value stays on disk.
        try {
            store.set(key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void storeRemove(String key) {
        store.remove(key);
    }

    @JavascriptInterface
    public void storeClear() {
        // Clearing the store also drops the password kept for fingerprint or
        // face unlock.
        store.clear();
        // The store is cleared first, then the biometric file and key are removed.
        bio.forget();
    }

    /* the network */

    @JavascriptInterface
    public void fetch(final String id, final String url, final String method,
            final String headersJson, final String bodyBase64) {
        // The call is registered before the task is queued, so fetchAbort() can mark it even
        // before a worker starts; Net.call then throws right after opening the connection.
        final Net.Call call = new Net.Call();
        calls.put(id, call);
        pool.execute(new Runnable() {
            public void run() {
                try {
                    // Headers arrive as a JSON array of [name, value] pairs and null means none; a
                    // null body sends no request body.
                    JSONArray rh = headersJson == null
                            ? new JSONArray() : new JSONArray(headersJson);
                    byte[] body = bodyBase64 == null
                            ? null : Base64.decode(bodyBase64, Base64.DEFAULT);
                    Net.Result out = net.call(call, url, method, rh, body);
                    // The body is stored before the reply is posted, so fetchTake() finds it when
                    // the page reacts to the head.
                    bodies.put(id, out.body);
                    reply(id, out.meta());
                } catch (Exception e) {
                    // The page decides what to say to the user.
                    reply(id, error(call.aborted ? "aborted" : String.valueOf(e.getMessage()),
                            call.aborted ? "abort" : "network"));
                } finally {
                    // Removing in finally means a late fetchAbort() finds nothing and does
                    // nothing.
                    calls.remove(id);
                }
            }
        });
    }

    @JavascriptInterface
    public void fetchAbort(String id) {
        Net.Call c = calls.get(id);
        if (c != null) c.abort();
    }

    /** The body of a fetch that has already answered, base64. */
    @JavascriptInterface
    public String fetchTake(String id) {
        // remove() hands the body over once; a second take, an unknown id or a failed fetch gives
        // "", while a body never taken stays in the map.
        byte[] body = bodies.remove(id);
        return body == null ? "" : Base64.encodeToString(body, Base64.NO_WRAP);
    }

    /* fingerprint or face */

    @JavascriptInterface
    public String biometricState() {
        return bio.state();
    }

    @JavascriptInterface
    public boolean biometricEnabled() {
        return bio.enabled();
    }

    @JavascriptInterface
    public void biometricEnroll(final String id, final String secret) {
        // Enrolment runs on the UI thread because it shows a BiometricPrompt from the activity;
        // its answer comes back through reply().
        act.runOnUiThread(new Runnable() {
            public void run() {
                bio.enroll(act, secret, new Biometrics.Callback() {
                    public void done(String json) {
                        reply(id, json);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void biometricUnlock(final String id) {
        // Same path as enrolment: the prompt starts on the UI thread and the JSON result goes to
        // the page under id.
        act.runOnUiThread(new Runnable() {
            public void run() {
                bio.unlock(act, new Biometrics.Callback() {
                    public void done(String json) {
                        reply(id, json);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void biometricForget() {
        bio.forget();
    }

    /* other */

    /** Open a link in the browser. */
    @JavascriptInterface
    public void openUrl(final String url) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                act.openInBrowser(url);
            }
        });
    }

    /** Put text on the clipboard. */
    @JavascriptInterface
    public void copy(final String text) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager cm = (ClipboardManager)
                        act.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service the copy is dropped without telling the page.
                if (cm == null) return;
                ClipData cd = ClipData.newPlainText("Keshi", text);
                // Mark the clip as sensitive so the system does not show its
                // content in the clipboard preview.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PersistableBundle b = new PersistableBundle();
                    b.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    cd.getDescription().setExtras(b);
                }
                cm.setPrimaryClip(cd);
            }
        });
    }

    /** The clipboard text, read on the UI thread. Empty if there is none or
     *  if reading takes more than two seconds. */
    @JavascriptInterface
    public String paste() {
        // The read is posted to the UI thread while the calling bridge thread waits at most two
        // seconds; a timeout, an interruption or an exception in the task all give "".
        final FutureTask<String> ft = new FutureTask<>(
                new Callable<String>() {
                    public String call() {
                        ClipboardManager cm = (ClipboardManager)
                                act.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm == null || !cm.hasPrimaryClip()) return "";
                        ClipData cd = cm.getPrimaryClip();
                        if (cd == null || cd.getItemCount() == 0) return "";
                        // coerceToText also turns non-text items, such as a URI, into text.
                        CharSequence s = cd.getItemAt(0).coerceToText(act);
                        return s == null ? "" : s.toString();
                    }
                });
        act.runOnUiThread(ft);
        try {
            return ft.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "";
        }
    }

    /** Repaint the system bars around the page. The page knows which theme is
     *  on, the activity cannot see inside the page. */
    @JavascriptInterface
    public void theme(final boolean dark) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                act.applyTheme(dark);
            }
        });
    }

    @JavascriptInterface
    public String version() {
        try {
            // Gives "" when the package lookup fails; versionName itself can be null.
            return act.getPackageManager()
                    .getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
