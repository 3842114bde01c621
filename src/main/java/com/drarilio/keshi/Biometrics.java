/*
 * Keeps one secret string encrypted under an AES-GCM key in the Android Keystore, and that key can
 * only be used through a biometric prompt. enroll() discards any earlier key and file, makes a new
 * key, encrypts through prompt() and writes a blob of IV length, IV and ciphertext to
 * biometric.bin. unlock() reads that blob, rebuilds the cipher with the saved IV and decrypts
 * through prompt(). The file and the keystore alias are shared state: enabled() needs both, and
 * forget() removes both. Every outcome reaches a Callback as a JSON string, either a success
 * object or an error object with a code.
 */
package com.drarilio.keshi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fingerprint or face unlock.
 *
 * The wallet password is stored only in encrypted form. The key lives in the
 * Android Keystore, can only be used after the user authenticates with a
 * finger or a face, and is invalidated when the enrolled prints or faces
 * change.
 */
final class Biometrics {

    /**
     * Receives the outcome of enroll() or unlock() as a JSON string: {"ok":true}, {"secret":...},
     * or an error object built by error().
     */
    interface Callback {
        void done(String json);
    }

    /**
     * Keystore alias used by enroll, unlock, enabled and forget alike; a key stored under another
     * name is never found or deleted by this class.
     */
    private static final String ALIAS = "keshi.password.v1";

    private final Context ctx;
    /**
     * Holds the encrypted blob; enabled() reports true only when this file and the keystore entry
     * both exist.
     */
    private final File file;

    Biometrics(Context ctx) {
        this.ctx = ctx;
        this.file = new File(ctx.getFilesDir(), "biometric.bin");
    }

    /** "ready" | "unenrolled" | "none" | "unavailable". */
    String state() {
        // A missing BiometricManager is reported the same way as missing hardware.
        BiometricManager bm = ctx.getSystemService(BiometricManager.class);
        if (bm == null) return "none";
        // On API 30 and later only strong biometrics count, which matches the authenticator that
        // the key and the prompt require; older versions use the check without arguments.
        int r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                : bm.canAuthenticate();
        switch (r) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return "ready";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // The phone can do it, the user just has not set a finger or
                // a face up for it yet. Worth telling apart from "no hardware".
                return "unenrolled";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                // The phone has no sensor at all.
                return "none";
            // Any other result code is reported as "unavailable".
            default:
                return "unavailable";
        }
    }

    boolean enabled() {
        // The file check comes first; a file without the key, or a key without the file, counts as
        // off, and keystore errors also read as off instead of being thrown.
        if (!file.isFile()) return false;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.containsAlias(ALIAS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the file first, then the key; a missing file only makes delete() return false, and
     * keystore exceptions are swallowed, so callers can run this on any failure path.
     */
    void forget() {
        file.delete();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(ALIAS);
        } catch (Exception e) {
            // Already gone, which is the outcome we wanted.
        }
    }

    /**
     * Store the password behind the user's finger or face.
     *
     * A new key is created that needs user authentication for every use. If
     * anything fails, nothing is kept and the caller gets the reason.
     */
    void enroll(final Activity activity, final String secret, final Callback cb) {
        try {
            // Clearing first means a failed enrolment leaves unlock turned off and keeps nothing
            // from an earlier enrolment.
            forget();

            KeyGenerator gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is AES-256 in GCM with no padding, needs user authentication, and is
            // invalidated when biometric enrolment changes; unlock() later sees that invalidation
            // as KeyPermanentlyInvalidatedException.
            KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true);
            // On API 30 and later a timeout of 0 with strong biometrics means each cipher
            // operation needs its own authentication; before 30, a validity of -1 gives the same
            // per-use rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.setUserAuthenticationParameters(0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                b.setUserAuthenticationValidityDurationSeconds(-1);
            }
            gen.init(b.build());
            gen.generateKey();

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey(ALIAS, null);

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt mode without parameters lets the keystore choose a fresh IV, which is read
            // back with getIV() after authentication.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // The cipher only becomes usable once the prompt succeeds; until then nothing is
            // written, and a cancel or an error goes to fail(), which removes the new key.
            prompt(activity, cipher, "Turn on fingerprint or face unlock", new Auth() {
                public void ok(Cipher authed) {
                    try {
                        byte[] iv = authed.getIV();
                        byte[] ct = authed
                                .doFinal(secret.getBytes(StandardCharsets.UTF_8));
                        // Keep the IV with the ciphertext: length byte, IV,
                        // ciphertext. It is not secret, but decryption needs it.
                        byte[] blob = new byte[1 + iv.length + ct.length];
                        // The IV length goes into one byte, read back unsigned by unlock(). With
                        // the usual 12-byte GCM IV and an 8-byte password, the blob is 1 + 12 + 24
                        // = 37 bytes, because the ciphertext carries a 16-byte tag.
                        blob[0] = (byte) iv.length;
                        System.arraycopy(iv, 0, blob, 1, iv.length);
                        System.arraycopy(ct, 0, blob,
                                1 + iv.length, ct.length);
                        // write() replaces the file by rename; if it throws, the catch below
                        // removes both the key and any file.
                        write(blob);
                        cb.done("{\"ok\":true}");
                    } catch (Exception e) {
                        forget();
                        cb.done(error("error",
                                "The phone could not keep the password: "
                                        + e.getMessage()));
                    }
                }

                public void fail(String code, String message) {
                    // The user cancelled or the prompt failed: the key made for this attempt is
                    // deleted, so enabled() is false again.
                    forget();
                    cb.done(error(code, message));
                }
            });
        } catch (Exception e) {
            // Covers failures before the prompt appears, such as key generation or cipher init,
            // reported with code "error".
            forget();
            cb.done(error("error",
                    "Fingerprint or face unlock is not available: " + e.getMessage()));
        }
    }

    /**
     * Reads the blob, checks the key and sets up decryption with the saved IV before asking for a
     * finger or face; the plain secret exists only inside the prompt's success callback.
     */
    void unlock(final Activity activity, final Callback cb) {
        try {
            // Without the file there is nothing to decrypt, so the caller gets code "off" and no
            // prompt is shown.
            if (!file.isFile()) {
                cb.done(error("off", "Fingerprint or face unlock is not turned on"));
                return;
            }
            byte[] blob = read();
            // Masking with 0xff reads the byte as 0 to 255. For a 37-byte blob starting with 12,
            // iv is bytes 1 to 12 and ct bytes 13 to 36; an empty file throws here and ends in the
            // outer catch with code "error".
            int ivLen = blob[0] & 0xff;
            final byte[] iv = Arrays.copyOfRange(blob, 1, 1 + ivLen);
            final byte[] ct = Arrays.copyOfRange(blob, 1 + ivLen, blob.length);

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey key = (SecretKey) ks.getKey(ALIAS, null);
            // A file whose key is gone cannot be decrypted, so both are cleared and the caller
            // gets "invalidated".
            if (key == null) {
                forget();
                cb.done(error("invalidated", "The stored password is gone"));
                return;
            }

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                // 128 is the GCM tag length in bits; the IV must be the one saved at enrolment, or
                // the tag check in doFinal fails.
                cipher.init(Cipher.DECRYPT_MODE, key,
                        new GCMParameterSpec(128, iv));
            } catch (KeyPermanentlyInvalidatedException e) {
                // The enrolled fingerprints or faces changed since enrolment,
                // so the key no longer works.
                forget();
                cb.done(error("invalidated",
                        "The fingerprints or faces on this phone changed"));
                return;
            }

            // Unlike enroll, a cancelled or failed prompt here keeps the key and the file, so the
            // user can try again later.
            prompt(activity, cipher, "Unlock your wallet", new Auth() {
                public void ok(Cipher authed) {
                    try {
                        String secret = new String(
                                authed.doFinal(ct), StandardCharsets.UTF_8);
                        // JSONObject escapes the secret so it arrives as a string field; a tag
                        // mismatch in doFinal lands in the catch below, which keeps the stored
                        // data.
                        cb.done(new JSONObject().put("secret", secret).toString());
                    } catch (Exception e) {
                        cb.done(error("error",
                                "The phone could not release the password: "
                                        + e.getMessage()));
                    }
                }

                public void fail(String code, String message) {
                    cb.done(error(code, message));
                }
            });
        } catch (Exception e) {
            // Reading the file or opening the keystore failed; nothing is deleted on this path.
            cb.done(error("error",
                    "Fingerprint or face unlock failed: " + e.getMessage()));
        }
    }

    /**
     * Result of prompt(): ok() carries the cipher the user authorised, fail() a code ("cancel" or
     * "error") and a message.
     */
    private interface Auth {
        void ok(Cipher cipher);
        void fail(String code, String message);
    }

    /**
     * The system prompt. The caller gets at most one answer, either ok() or
     * fail().
     */
    private void prompt(Activity activity, Cipher cipher, String subtitle, final Auth auth) {
        // A one-element array lets the anonymous listeners share and set the flag; all of them run
        // on the main executor, so the flag needs no locking.
        final boolean[] done = new boolean[1];

        // Confirmation is off, so a passive face match completes without an extra tap; the
        // negative button reports "cancel" just as a system cancel does.
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity)
                .setTitle("Keshi")
                .setSubtitle(subtitle)
                .setConfirmationRequired(false)
                .setNegativeButton("Use password", activity.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                if (!done[0]) {
                                    done[0] = true;
                                    auth.fail("cancel", "Cancelled");
                                }
                            }
                        });
        // On API 30 and later the prompt is limited to strong biometrics, which the key requires;
        // older versions keep the default authenticators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }

        // The CryptoObject ties the cipher to this authentication; the CancellationSignal is not
        // kept, so this code never cancels the prompt itself.
        b.build().authenticate(new BiometricPrompt.CryptoObject(cipher),
                new CancellationSignal(), activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        if (done[0]) return;
                        done[0] = true;
                        // Only the cipher returned in the result is passed on; a result with no
                        // crypto object is reported as "error".
                        Cipher c = r.getCryptoObject() == null
                                ? null : r.getCryptoObject().getCipher();
                        if (c == null) {
                            auth.fail("error", "The phone gave no key");
                            return;
                        }
                        auth.ok(c);
                    }

                    public void onAuthenticationError(int code, CharSequence msg) {
                        if (done[0]) return;
                        done[0] = true;
                        // User cancel and system cancel both map to "cancel"; every other code
                        // maps to "error" with the system's message.
                        boolean cancelled = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                        auth.fail(cancelled ? "cancel" : "error", String.valueOf(msg));
                    }

                    // A non-matching try is not an answer; the prompt stays
                    // open, so the caller must not move on.
                    public void onAuthenticationFailed() {}
                });
    }

    /**
     * Builds {"error":message,"code":code}; the literal fallback keeps the answer valid JSON if
     * building it throws.
     */
    private static String error(String code, String message) {
        try {
            return new JSONObject().put("error", message).put("code", code).toString();
        } catch (JSONException e) {
            return "{\"error\":\"error\",\"code\":\"error\"}";
        }
    }

    /** Write-then-rename, so a crash mid-write never leaves an unreadable blob. */
    private void write(byte[] data) throws IOException {
        // The temporary file sits beside the target so the rename stays in one directory; if the
        // first rename fails, the old file is deleted and the rename retried once, and a second
        // failure throws.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("Could not save");
        }
    }

    private byte[] read() throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length at open time; the loop stops at end of
            // stream, and copyOf trims the result if fewer bytes arrived.
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            return Arrays.copyOf(buf, off);
        } finally {
            in.close();
        }
    }
}
