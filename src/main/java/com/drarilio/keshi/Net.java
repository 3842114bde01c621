/*
 * Performs one HTTPS request per call() and turns the answer into a Result holding the status,
 * lowercased headers without cookies, and a body read up to MAX_BYTES. A Call object shared with
 * the bridge lets another thread stop it: call() stores its connection there, and abort() sets the
 * flag and disconnects. Both call() and readCapped() check that flag. Failures, aborts included,
 * surface as IOException, while HTTP error statuses are returned as normal results.
 */
package com.drarilio.keshi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network requests for the page. Only https is used.
 */
final class Net {

    /** The largest answer body that is read, 16 MB. */
    static final int MAX_BYTES = 16 << 20;

    private final String userAgent;

    Net(String userAgent) {
        this.userAgent = userAgent;
    }

    /** One request's answer. */
    static final class Result {
        int status;
        String statusText;
        /**
         * Each entry is a two-element array; names are lowercased and repeated values are joined
         * with ", ".
         */
        JSONArray headers;   // [[name, value], ...]
        byte[] body;

        /**
         * Only the head goes into this JSON; the body travels separately so the bridge can hand it
         * over as base64 later.
         */
        String meta() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("status", status);
            o.put("statusText", statusText == null ? "" : statusText);
            o.put("headers", headers);
            return o.toString();
        }
    }

    /** Lets another thread stop this one. */
    static final class Call {
        /**
         * volatile, so abort() on another thread sees the connection stored by call(), and call()
         * sees the flag.
         */
        private volatile HttpURLConnection conn;
        volatile boolean aborted;

        void abort() {
            // The flag is set before conn is read: if call() has not stored its connection yet, it
            // sees the flag right after storing it and throws.
            aborted = true;
            HttpURLConnection c = conn;
            if (c != null) c.disconnect();
        }
    }

    /**
     * Fetch one url. A bad status is not an error: for 4xx/5xx the error
     * stream is read as the body and the page gets the answer.
     */
    Result call(Call handle, String url, String method, JSONArray headers, byte[] body)
            throws IOException, JSONException {

        // Refuse anything but https before the request opens.
        if (!url.startsWith("https://")) throw new IOException("Only https is used");

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The prefix check above is case-sensitive; this check confirms that the opened connection
        // is really HTTPS.
        if (!(c instanceof HttpsURLConnection)) throw new IOException("Only https is used");
        handle.conn = c;
        if (handle.aborted) throw new IOException("aborted");

        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", userAgent);

        boolean hasAccept = false;
        // setRequestProperty replaces an earlier value with the same name, so a User-Agent sent by
        // the page overrides the default above.
        for (int i = 0; i < headers.length(); i++) {
            JSONArray h = headers.getJSONArray(i);
            String name = h.getString(0);
            if (name.equalsIgnoreCase("accept")) hasAccept = true;
            c.setRequestProperty(name, h.getString(1));
        }
        if (!hasAccept) c.setRequestProperty("Accept", "*/*");

        if (body != null) {
            c.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering it again.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            try {
                out.write(body);
                out.flush();
            } finally {
                out.close();
            }
        }

        Result r = new Result();
        try {
            r.status = c.getResponseCode();
            r.statusText = c.getResponseMessage();

            r.headers = new JSONArray();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                String name = e.getKey();
                if (name == null) continue;             // the status line has no name
                String low = name.toLowerCase();
                // Cookies are not passed on to the page.
                if (low.equals("set-cookie") || low.equals("set-cookie2")) continue;
                StringBuilder v = new StringBuilder();
                for (String item : e.getValue()) {
                    if (v.length() > 0) v.append(", ");
                    v.append(item);
                }
                r.headers.put(new JSONArray().put(low).put(v.toString()));
            }

            // Statuses of 400 and up read the error stream, which can be null; a null stream gives
            // an empty body.
            InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = in == null ? new byte[0] : readCapped(in, handle);
        } finally {
            // Disconnecting in finally releases the connection whether the read succeeded or
            // threw.
            c.disconnect();
        }
        return r;
    }

    private static byte[] readCapped(InputStream in, Call handle) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                if (handle.aborted) throw new IOException("aborted");
                // The check runs before writing, so the body never exceeds MAX_BYTES: with 100
                // bytes left below the cap, a further 16384-byte chunk throws.
                if (out.size() + n > MAX_BYTES) {
                    throw new IOException("Answer too large (over 16 MB)");
                }
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
