/*
 * Tests bridge.fetch against a local HTTPS MockWebServer whose self-made certificate the process
 * is told to trust. A fetch answers the page first with status, status text and headers, then
 * keeps the body for fetchTake, which gives it as base64. The tests cover an error status, which
 * is still a normal answer, plain http and oversized bodies, which both fail as "network", and
 * aborting a fetch that is still waiting.
 */
package com.drarilio.keshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * The default socket factory is process-wide, so it is saved here and put back in tearDown for
     * the tests that follow.
     */
    private final SSLSocketFactory phoneDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The certificate names localhost, the host url() builds, so hostname checks pass.
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(cert).build().sslSocketFactory());
        server.start();
        // The phone trusts the server's certificate as it would a real one.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        page = new Page();
    }

    @After
    public void tearDown() {
        page.controller.destroy();
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(phoneDefault);
    }

    private String url(String path) {
        return "https://localhost:" + server.getPort() + path;
    }

    @Test
    public void fetchSendsTheRequestAndHandsTheBodyOverOnce() throws Exception {
        server.enqueue(new MockResponse.Builder().status("HTTP/1.1 201 Made")
                .addHeader("X-Tx", "7").addHeader("Set-Cookie", "s=1").body("answer").build());
        byte[] sent = { 0, 1, 2, (byte) 0xff };
        // Headers go as a JSON array of [name, value] pairs and the body as base64 without line
        // breaks; the bytes 0, 1, 2, 0xff encode to AAEC/w==.
        page.bridge.fetch("f1", url("/tx"), "POST", "[[\"X-Wallet\",\"abc\"]]",
                Base64.encodeToString(sent, Base64.NO_WRAP));
        // This answer holds only the head; the body stays with the bridge until fetchTake.
        JSONObject head = page.answer("f1");

        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("/tx", req.getTarget());
        assertEquals("abc", req.getHeaders().get("X-Wallet"));
        assertEquals("*/*", req.getHeaders().get("Accept"));
        assertEquals(okio.ByteString.of(sent), req.getBody());

        assertEquals(201, head.getInt("status"));
        assertEquals("Made", head.getString("statusText"));
        JSONArray headers = head.getJSONArray("headers");
        boolean tx = false;
        for (int i = 0; i < headers.length(); i++) {
            String name = headers.getJSONArray(i).getString(0);
            // Header names come back lower-cased, and Set-Cookie is never passed to the page.
            assertEquals(name.toLowerCase(), name);
            assertFalse(name.equals("set-cookie"));
            if (name.equals("x-tx")) tx = headers.getJSONArray(i).getString(1).equals("7");
        }
        assertTrue(tx);
        assertEquals("answer", new String(Base64.decode(page.bridge.fetchTake("f1"),
                Base64.DEFAULT), StandardCharsets.UTF_8));
        // A second take gives an empty string, so the body is handed over once and then dropped.
        assertEquals("", page.bridge.fetchTake("f1"));
    }

    @Test
    public void anErrorStatusIsAnAnswerWithItsBody() throws Exception {
        // A 404 answers with its status and body, not with an error code.
        server.enqueue(new MockResponse.Builder().code(404).body("no such tx").build());
        page.bridge.fetch("f404", url("/missing"), "GET", null, null);
        assertEquals(404, page.answer("f404").getInt("status"));
        assertEquals("no such tx", new String(Base64.decode(page.bridge.fetchTake("f404"),
                Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void plainHttpAndOversizedBodiesAreNetworkErrors() throws Exception {
        page.bridge.fetch("plain", "http://localhost:" + server.getPort() + "/", "GET", null, null);
        assertEquals("network", page.answer("plain").getString("code"));
        // No request reached the server, so the http URL was refused before any connection was
        // made.
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse.Builder()
                .body(new Buffer().write(new byte[Net.MAX_BYTES + 1])).build());
        page.bridge.fetch("big", url("/big"), "GET", null, null);
        assertEquals("network", page.answer("big").getString("code"));
        assertEquals("", page.bridge.fetchTake("big"));
    }

    @Test
    public void abortEndsAFetchThatIsStillWaiting() throws Exception {
        // The response head is delayed for 30 seconds, longer than Page.answer waits, so only the
        // abort can produce an answer in time.
        server.enqueue(new MockResponse.Builder().headersDelay(30, TimeUnit.SECONDS)
                .body("late").build());
        page.bridge.fetch("slow", url("/slow"), "GET", null, null);
        // takeRequest blocks until the request has arrived, so the abort hits a fetch that is
        // already waiting for the server.
        server.takeRequest();
        page.bridge.fetchAbort("slow");
        assertEquals("abort", page.answer("slow").getString("code"));
    }
}
