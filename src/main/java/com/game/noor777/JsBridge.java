package com.game.noor777;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

// Shows the biometric prompt for the page and hands its outcome back to it as
// window.__nativePromiseResolve("biometric", ok, message)
public class JsBridge {
    private final MainActivity activity;

    JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    public void triggerBiometric() {
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                resolve(false, "Biometric prompt needs Android 9 or later");
                return;
            }
            Executor executor = activity.getMainExecutor();
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle("Confirm it's you")
                    .setNegativeButton("Cancel", executor, (dialog, which) -> resolve(false, "Cancelled"))
                    .build();
            prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    resolve(true, "Authenticated");
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    resolve(false, String.valueOf(errString));
                }
            });
        });
    }

    private void resolve(boolean success, String message) {
        activity.javaScript.returnToJs("biometric", success, message);
    }
}
