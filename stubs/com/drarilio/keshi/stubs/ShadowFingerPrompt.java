/*
 * Stand-in for the phone's fingerprint or face sensor: a Robolectric shadow of BiometricPrompt.
 * authenticate() keeps what it was given, and the test answers as the user would: a finger that
 * matches (a success carrying that same CryptoObject), a cancel, or an error code, each delivered
 * on the executor that the app handed in.
 */
package com.drarilio.keshi.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class ShadowFingerPrompt {

    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        ShadowFingerPrompt.crypto = crypto;
        ShadowFingerPrompt.executor = executor;
        ShadowFingerPrompt.callback = callback;
    }

    /** True while a prompt waits for an answer. */
    public static boolean showing() {
        return callback != null;
    }

    /** A finger or face that matches. */
    public static void succeed() {
        final BiometricPrompt.AuthenticationCallback cb = take();
        final BiometricPrompt.AuthenticationResult r = new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> cb.onAuthenticationSucceeded(r));
    }

    /** The prompt ends with an error, BIOMETRIC_ERROR_USER_CANCELED for a cancel. */
    public static void error(final int code, final String message) {
        final BiometricPrompt.AuthenticationCallback cb = take();
        executor.execute(() -> cb.onAuthenticationError(code, message));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        if (callback == null) throw new IllegalStateException("no prompt is showing");
        BiometricPrompt.AuthenticationCallback cb = callback;
        callback = null;
        return cb;
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
