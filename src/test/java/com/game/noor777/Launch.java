package com.game.noor777;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

// The app's start under Robolectric, the Android host here (README): builds MainActivity and prints
// the page that it loaded and the interface that it registered. With -Dcall=method and
// -Dargs=a|b|... it makes that call on the interface, as the page would; -Dsensor=ok or
// -Dsensor=<error message> plays the user at a biometric prompt. Then it prints what came of it.
public class Launch extends StartedApp {
    @Test
    public void launch() throws Exception {
        System.out.println("page loaded: " + web.getLastLoadedUrl());
        System.out.println("interface Android: " + bridge.getClass().getName());
        String call = System.getProperty("call");
        if (call == null) return;
        String[] args = System.getProperty("args") == null ? new String[0] : System.getProperty("args").split("\\|", -1);
        for (Method method : JavaScript.class.getMethods()) {
            if (method.getName().equals(call) && method.getParameterCount() == args.length) {
                System.out.println("returned: " + method.invoke(bridge, (Object[]) args));
            }
        }
        idle();
        String sensor = System.getProperty("sensor");
        if ("ok".equals(sensor)) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else if (sensor != null) ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, sensor);
        String told = pageWasTold();
        System.out.println("page now: " + web.getLastLoadedUrl());
        System.out.println("page was told: " + told);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null));
        System.out.println("status bar: #" + Integer.toHexString(activity.getWindow().getStatusBarColor()));
        View bar = activity.getWindow().getDecorView().findViewWithTag("status_bar_bg");
        if (bar != null) System.out.println("status bar view: #" + Integer.toHexString(((ColorDrawable) bar.getBackground()).getColor()));
    }
}
