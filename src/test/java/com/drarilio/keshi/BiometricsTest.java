/*
 * Tests the bridge's fingerprint and face unlock calls under Robolectric, with PhoneKeyStore in
 * place of the Android Keystore and ShadowFingerPrompt in place of the sensor. Each test starts a
 * bridge call that opens a prompt, answers that prompt through ShadowFingerPrompt, and reads the
 * JSON the bridge handed to the page through Page.answer under the same id. Calls such as
 * biometricEnabled and biometricState return straight away.
 */
package com.drarilio.keshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.drarilio.keshi.stubs.PhoneKeyStore;
import com.drarilio.keshi.stubs.ShadowFingerPrompt;

import java.io.File;
import java.security.KeyStore;
import java.security.Security;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFingerPrompt.class)
public class BiometricsTest {

    private Page page;

    @Before
    public void setUp() {
        // A new provider each test starts with an empty key map, so no alias carries over from an
        // earlier test.
        Security.addProvider(new PhoneKeyStore());
        page = new Page();
    }

    @After
    public void tearDown() {
        // Removing by name matters because Security.addProvider skips a provider whose name is
        // already installed, which would keep the old instance and its keys.
        Security.removeProvider("AndroidKeyStore");
    }

    private JSONObject enroll(String id, String secret) throws Exception {
        // The prompt must be opened before succeed(), which throws when no prompt is showing.
        page.bridge.biometricEnroll(id, secret);
        ShadowFingerPrompt.succeed();
        return page.answer(id);
    }

    private JSONObject unlock(String id) throws Exception {
        page.bridge.biometricUnlock(id);
        ShadowFingerPrompt.succeed();
        return page.answer(id);
    }

    private void cancel() {
        ShadowFingerPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    }

    @Test
    public void stateFollowsTheSensor() {
        // Shadow.extract gives Robolectric's shadow of the system BiometricManager, so the test
        // can set what the sensor reports.
        ShadowBiometricManager bm = Shadow.extract(
                page.activity.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(true);
        assertEquals("ready", page.bridge.biometricState());
        bm.setCanAuthenticate(false);
        assertEquals("none", page.bridge.biometricState());
        // The shadow answers a non-zero authenticator type as the result code.
        bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("unenrolled", page.bridge.biometricState());
        bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        assertEquals("unavailable", page.bridge.biometricState());
    }

    @Test
    public void enrollTurnsUnlockOn() throws Exception {
        assertTrue(enroll("e", "hunter22").getBoolean("ok"));
        assertTrue(page.bridge.biometricEnabled());
    }

    @Test
    public void unlockGivesTheEnrolledSecret() throws Exception {
        // Non-ASCII letters and embedded quotes must come back unchanged through encryption and
        // the JSON answer.
        enroll("e", "pässwörd \"1\"");
        assertEquals("pässwörd \"1\"", unlock("u").getString("secret"));
    }

    @Test
    public void forgetTurnsUnlockOff() throws Exception {
        enroll("e", "hunter22");
        page.bridge.biometricForget();
        assertFalse(page.bridge.biometricEnabled());
    }

    @Test
    public void aCancelledEnrolmentKeepsNothingAndACancelledUnlockKeepsTheEnrolment()
            throws Exception {
        enroll("e1", "first");
        // A second enrolment cancelled after a successful one must leave unlock off, not fall back
        // to the first secret.
        page.bridge.biometricEnroll("e2", "second");
        cancel();
        assertEquals("cancel", page.answer("e2").getString("code"));
        assertFalse(page.bridge.biometricEnabled());

        enroll("e3", "third");
        page.bridge.biometricUnlock("u1");
        cancel();
        assertEquals("cancel", page.answer("u1").getString("code"));
        assertTrue(page.bridge.biometricEnabled());
        // The cancelled unlock must not spoil the key, so a later unlock still decrypts the secret
        // from e3.
        assertEquals("third", unlock("u2").getString("secret"));
    }

    @Test
    public void unlockIsOffWithoutEnrolmentAndInvalidatedWithoutTheKey() throws Exception {
        page.bridge.biometricUnlock("u1");
        assertEquals("off", page.answer("u1").getString("code"));
        // The "off" answer comes without any prompt being opened.
        assertFalse(ShadowFingerPrompt.showing());

        enroll("e", "hunter22");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Deleting the alias makes the key disappear while the encrypted file is still there; the
        // bridge must then answer invalidated and delete biometric.bin.
        ks.deleteEntry("keshi.password.v1");
        page.bridge.biometricUnlock("u2");
        assertEquals("invalidated", page.answer("u2").getString("code"));
        assertFalse(new File(page.activity.getFilesDir(), "biometric.bin").exists());
    }

    @Test
    public void storeClearTurnsUnlockOff() throws Exception {
        enroll("e", "hunter22");
        page.bridge.storeClear();
        assertFalse(page.bridge.biometricEnabled());
    }
}
