/*
 * Wraps the platform biometric prompt. The static hasBiometric asks whether the device can
 * authenticate at all. An instance builds a prompt from the BiometricPromptInfo given to
 * setPromptInfo and forwards the outcome to the BiometricAuthenticationCallback. setPromptInfo
 * must come before authenticate, because the title, subtitle, confirmation flag and cancel text
 * are all read from it. Every callback runs on the context's main executor.
 */
package com.renvalor.commonobjects.biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

public class BiometricManager {
    public interface BiometricAuthenticationCallback {
        void onAuthenticationError(int errorCode, String errString);

        void onAuthenticationFailed();

        void onAuthenticationSucceeded();
    }

    private final Context context;
    private final BiometricAuthenticationCallback callback;
    private BiometricPromptInfo promptInfo;

    public BiometricManager(Context context, BiometricAuthenticationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static boolean hasBiometric(Context context) {
        android.hardware.biometrics.BiometricManager biometricManager = context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        // Returns true only when the system service exists and canAuthenticate reports
        // BIOMETRIC_SUCCESS. Missing hardware or no enrolled biometric gives false.
        return biometricManager != null && biometricManager.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void setPromptInfo(BiometricPromptInfo promptInfo) {
        this.promptInfo = promptInfo;
    }

    public void authenticate() {
        BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(context)
                .setTitle(promptInfo.getTitle())
                .setSubtitle(promptInfo.getSubtitle())
                .setConfirmationRequired(promptInfo.isConfirmationRequired())
                .setNegativeButton(promptInfo.getNegativeButtonText(), context.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap on the cancel button arrives as an error with code
                        // BIOMETRIC_ERROR_NEGATIVE_BUTTON and the button's own text as the
                        // message, so callers tell a cancel apart by its code.
                        callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, promptInfo.getNegativeButtonText());
                    }
                })
                .build();

        // A new CancellationSignal is made for each call and not kept, so nothing here can cancel
        // a prompt that is showing.
        biometricPrompt.authenticate(new CancellationSignal(), context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt: the prompt stays open, so this can fire several times before
                // an error or a success.
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // The AuthenticationResult is dropped; callers learn only that authentication
                // passed.
                callback.onAuthenticationSucceeded();
            }
        });
    }
}
