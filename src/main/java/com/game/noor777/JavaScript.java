/*
 * Exposes native Android features to the page shown in a WebView: toasts, sharing, clipboard,
 * browser and payment intents, permissions, location, device details, system bar colours, session
 * flags, app restart and an HTTP path. Every method marked @JavascriptInterface first runs
 * isTrustedOrigin against currentUrl, which the host updates through setCurrentUrl as pages load.
 * When the check fails, the method returns without acting or gives back an empty or false value.
 * sendRequest runs the HTTP call on its own thread and answers through returnToJs, which resolves
 * a page-side promise keyed by the caller's request id. Work that touches the window or the
 * WebView is posted to the UI thread.
 */
package com.game.noor777;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Responsible for serving the functions from the webpage
public class JavaScript {
    /**
     * Used for system services, preferences, starting intents and, when it is an Activity, for
     * UI-thread work and permission requests.
     */
    Context context;
    /**
     * Built once in the constructor from the activity; promptBiometric hands its work to it.
     */
    private JsBridge jsBridge;
    /**
     * One client shared by every sendRequest call. Each call still gets its own executor thread.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Target of the restart and downtime page loads and of the JavaScript callbacks made by
     * returnToJs.
     */
    private WebView webView;
    /**
     * Written by setCurrentUrl and read by isTrustedOrigin on the bridge's thread. volatile makes
     * each new URL visible across those threads without locking.
     */
    private volatile String currentUrl = "";


    /**
     * The context and the activity are kept apart. Calls that need an Activity cast context, while
     * the JsBridge gets the activity directly.
     */
    JavaScript(Context context, MainActivity activity, WebView webView) {
        this.context = context;
        jsBridge = new JsBridge(activity);
        this.webView = webView;
    }

    /**
     * Sets the current URL loaded in the WebView,
     * used to check the origin of JavaScript calls.
     */
    public void setCurrentUrl(String url) {
        // Mapping null to "" keeps the startsWith calls in isTrustedOrigin from throwing, so an
        // unknown page simply fails the check.
        currentUrl = (url != null) ? url : "";
    }

    private boolean isTrustedOrigin() {
        return currentUrl.startsWith("file:///android_asset/")
                || currentUrl.startsWith("file://" + context.getFilesDir().getAbsolutePath());
    }

    /**
     * Shows a toast message in the app.
     */
    @JavascriptInterface
    public void showToast(String msg) {
        if (!isTrustedOrigin()) return;
        // Shows the text exactly as the page sent it, with short duration.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a URL in the default browser.
     */
    @JavascriptInterface
    public void openURL(String url) {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that may not be an Activity.
        // A failure, such as no app handling the URI, is only printed, and the page gets no
        // signal.
        if (!isTrustedOrigin()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the native share dialog with the provided text.
     */
    @JavascriptInterface
    public void shareText(String text) {
        // The chooser is what gets started, so the user picks the target app every time, even when
        // a default exists.
        if (!isTrustedOrigin()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, "Share via"));
        } catch (Exception e) {
            Toast.makeText(context, "Unable to share", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the provided text into the system clipboard.
     */
    @JavascriptInterface
    public void copyText(String text) {
        // On success the user sees a confirmation toast. Any failure, such as a missing clipboard
        // service, shows an error toast instead.
        if (!isTrustedOrigin()) return;
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "Unable to copy", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a URL in a Chrome Custom Tab.
     */
    @JavascriptInterface
    public void openChromeTab(String url) {
        // Opens the URL in a Custom Tab. When no browser supports Custom Tabs, the CustomTabs
        // library falls back to a plain browser view.
        if (!isTrustedOrigin()) return;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    /**
     * Updates the session state when the user is logged out.
     */
    @JavascriptInterface
    public void expireSession(){
        // Stores the flag as the string "true", not a boolean, so readers of "update_pref" must
        // use getString. apply() writes in the background, so a reader right after this call still
        // sees the new value in memory.
        if (!isTrustedOrigin()) return;
        SharedPreferences prefs = context.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sessionExpired", "true");
        editor.apply();
    }

    /**
     * restart the session when user is in
     */
    @JavascriptInterface
    public void restartSession(){
        // Mirror of expireSession. It writes the string "false" to the same key in the same
        // preferences file.
        if (!isTrustedOrigin()) return;
        SharedPreferences prefs = context.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sessionExpired", "false");
        editor.apply();
    }

    /**
     * Closes the application immediately.
     */
    @JavascriptInterface
    public void closeApp() {
        // Ends the whole process at once rather than finishing the activity, so nothing after this
        // line runs.
        if (!isTrustedOrigin()) return;
        System.exit(0);
    }

    /**
     * Returns detailed information about the current device and app.
     */
    @JavascriptInterface
    public String getDeviceDetails(){
        // One try block covers every put. If any step throws, for example getPackageInfo, the keys
        // added before it stay, the rest are missing, and the partial JSON is still returned.
        if (!isTrustedOrigin()) return "";
        JSONObject deviceInfo = new JSONObject();

        try {
            // Device hardware
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("hardware", Build.HARDWARE);
            deviceInfo.put("fingerprint", Build.FINGERPRINT);

            // Android version
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
            deviceInfo.put("incremental", Build.VERSION.INCREMENTAL);
            deviceInfo.put("securityPatch", Build.VERSION.SECURITY_PATCH);

            // CPU/ABI
            deviceInfo.put("cpuAbi", Build.CPU_ABI);
            deviceInfo.put("cpuAbi2", Build.CPU_ABI2);
            JSONArray supportedAbis = new JSONArray();
            // With no ABI list, supportedAbis is sent as an empty array instead of being left out.
            if (Build.SUPPORTED_ABIS != null) {
                for (String s : Build.SUPPORTED_ABIS) supportedAbis.put(s);
            }
            deviceInfo.put("supportedAbis", supportedAbis);

            // App info
            deviceInfo.put("packageName", context.getPackageName());
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceInfo.put("appVersionName", pInfo.versionName);
            // getLongVersionCode exists from API 28 (P). Older devices fall back to the int
            // versionCode field.
            deviceInfo.put("appVersionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pInfo.getLongVersionCode()
                    : pInfo.versionCode);

            // Screen metrics
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            deviceInfo.put("screenWidth", dm.widthPixels);
            deviceInfo.put("screenHeight", dm.heightPixels);
            deviceInfo.put("density", dm.density);
            deviceInfo.put("densityDpi", dm.densityDpi);
            deviceInfo.put("scaledDensity", dm.scaledDensity);
            deviceInfo.put("xdpi", dm.xdpi);
            deviceInfo.put("ydpi", dm.ydpi);

            // Locale & Timezone
            Locale locale = Locale.getDefault();
            deviceInfo.put("language", locale.getLanguage());
            deviceInfo.put("country", locale.getCountry());
            deviceInfo.put("locale", locale.toString());
            deviceInfo.put("timezone", TimeZone.getDefault().getID());

            // Memory info
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            deviceInfo.put("totalRam", mi.totalMem);

            // Misc flags
            deviceInfo.put("isEmulator", Build.FINGERPRINT.contains("generic")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86"));

            // Reports rooted only when an su binary exists at one of these two fixed paths. Other
            // locations are not checked.
            deviceInfo.put("isRooted", new File("/system/bin/su").exists()
                    || new File("/system/xbin/su").exists());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfo.toString();
    }

    /**
     * Returns the device's last known location as "lat,lng", the newest over its providers.
     */
    @JavascriptInterface
    public String getLocation() {
        // Pages that fail the origin check get "", which differs from the "0,0" returned to pages
        // that pass but have no location.
        if (!isTrustedOrigin()) return "";
        // "0,0" when the permission is missing or no provider knows a location.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return "0,0";
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Only enabled providers are asked. The fix with the largest timestamp wins; for example,
        // gps at time 1000 and network at 2000 gives the network fix. A provider with no cached
        // fix is skipped.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        // The doubles are joined with a comma, for example "12.5,77.25". No fresh fix is
        // requested; only cached ones are read.
        return last != null ? last.getLatitude() + "," + last.getLongitude() : "0,0";
    }

    /**
     * Starts the biometric prompt through JsBridge and returns "" at once. The outcome does not
     * come back through this return value.
     */
    @JavascriptInterface
    public String promptBiometric() {
        if (!isTrustedOrigin()) return "";
        jsBridge.triggerBiometric();
        return "";
    }

    /**
     * Restarts the app
     */
    @JavascriptInterface
    public Boolean restartApp() {
        // Returns false only when the origin check fails. Otherwise it returns true as soon as the
        // load is queued, before the page has loaded.
        if (!isTrustedOrigin()) return false;
        SharedPreferences prefs = context.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
        // With no stored version, the default equals SngineConfig.appVersion, so the else branch
        // loads the configured URL.
        String appVersion = prefs.getString("appVersion", SngineConfig.appVersion);
        String finalAppUrl;
        if (!appVersion.equals(SngineConfig.appVersion)) {
            File indexFile = new File(context.getFilesDir(), "web/" + appVersion + "/index.html");
            finalAppUrl = "file://" + indexFile.getAbsolutePath();
        } else {
            finalAppUrl = SngineConfig.Sngine_URL;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(finalAppUrl);
            }
        });
        return true;
    }


    /**
     * Checks the current permissions
     */
    @JavascriptInterface
    public String checkPermissions() throws JSONException {
        // Only reads the current state and never prompts. askPermission also calls it to reuse the
        // storage rule.
        if (!isTrustedOrigin()) return "";
        Boolean microphone = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        Boolean location = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        Boolean storage;
        // From API 33 storage counts as granted when either images or video access is granted.
        // Before that, READ_EXTERNAL_STORAGE alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33+
            boolean readImages = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean readVideo = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            storage = readImages || readVideo;
        } else { // API < 33
            storage = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        // Notification permission
        Boolean notification = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        // Produces four boolean keys, for example
        // {"microphone":true,"location":false,"storage":true,"notification":false}.
        JSONObject permissions = new JSONObject();

        permissions.put("microphone", microphone);
        permissions.put("location", location);
        permissions.put("storage", storage);
        permissions.put("notification", notification);
        return permissions.toString();
    }
    /**
     * Sets a custom status bar colour
     */
    @JavascriptInterface
    public void setStatusBarColor(String hexColor) {
        // Does nothing when context is not an Activity. On the UI thread, a bad colour string
        // makes parseColor throw, which is caught, so the bar keeps its old colour.
        if (!isTrustedOrigin()) return;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                try {
                    int color = Color.parseColor(hexColor); // e.g. "#FFD700"
                    Window window = activity.getWindow();
                    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the window to paint the
                    // status bar colour given next.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                } catch (IllegalArgumentException e) {
                }
            });
        }
    }

    /**
     * Sets a custom color for both status bar and navigation bar with system icon visibility adjustments
     * 
     * @param hexColor The color in hex format, such as "#FF0000" for red
     */
    @JavascriptInterface
    public void setSystemBarsColor(String hexColor) {
        // Colours both bars and picks dark or light bar icons using isLightColor. API 35 and above
        // uses coloured views placed behind the bars. Older versions set the window's bar colours.
        if (!isTrustedOrigin()) return;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                try {
                    int color = Color.parseColor(hexColor); // e.g. "#FFD700"
                    Window window = activity.getWindow();
                    // Taken as a ViewGroup so tagged background views can be added to and removed
                    // from it.
                    ViewGroup decorView = (ViewGroup) window.getDecorView();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // Tell the system we're drawing edge-to-edge
                        WindowCompat.setDecorFitsSystemWindows(window, false);

                        // Tags mark the views added by an earlier call. They are removed first so
                        // repeated calls replace the backgrounds instead of stacking them.
                        View statusBarBackground = decorView.findViewWithTag("status_bar_bg");
                        View navigationBarBackground = decorView.findViewWithTag("nav_bar_bg");
                        if (statusBarBackground != null) decorView.removeView(statusBarBackground);
                        if (navigationBarBackground != null) decorView.removeView(navigationBarBackground);

                        // Insets are null until the decor view is attached. In that case no new
                        // backgrounds are added, but the old ones have already been removed.
                        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                        if (insets != null) {
                            // Only the top status-bar inset and the bottom navigation-bar inset
                            // are used, as the heights of the two coloured strips.
                            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                            int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

                            // Status bar background
                            View statusBar = new View(activity);
                            statusBar.setTag("status_bar_bg");
                            statusBar.setBackgroundColor(color);
                            FrameLayout.LayoutParams sbParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    statusBarHeight
                            );
                            sbParams.gravity = Gravity.TOP;
                            decorView.addView(statusBar, sbParams);

                            // A zero bottom inset means there is no bar area to fill, so no
                            // navigation background view is added.
                            if (navigationBarHeight > 0) {
                                // (gesture bar OFF — 2-button / 3-button nav)
                                View navBar = new View(activity);
                                navBar.setTag("nav_bar_bg");
                                navBar.setBackgroundColor(color);
                                FrameLayout.LayoutParams nbParams = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        navigationBarHeight
                                );
                                nbParams.gravity = Gravity.BOTTOM;
                                decorView.addView(navBar, nbParams);
                            }

                            boolean isLight = isLightColor(color);
                            WindowInsetsController controller = window.getInsetsController();
                            if (controller != null) {
                                // The mask covers both light-bar bits, so both are set together
                                // for a light colour and both cleared for a dark one.
                                controller.setSystemBarsAppearance(
                                        isLight ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                                                : 0,
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                );
                            }
                        }
                    }
                    // ---------------- API < 35 ----------------
                    else {
                        // Clear existing window flags
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | 
                                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                        // Add necessary flags for drawing system bars
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        // Lets content draw behind the bars on this path as well, matching the API
                        // 35 layout.
                        WindowCompat.setDecorFitsSystemWindows(window, false);

                        // With contrast enforcement off, the system adds no scrim of its own over
                        // the chosen colours.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            window.setStatusBarContrastEnforced(false);
                            window.setNavigationBarContrastEnforced(false);
                        }

                        // Set status bar color
                        window.setStatusBarColor(color);
                        // Set navigation bar color
                        window.setNavigationBarColor(color);

                        // Determine if color is light or dark to set appropriate icon colors
                        boolean isLight = isLightColor(color);

                        // Set icon colors based on Android version
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Android 11+ approach
                            WindowInsetsController controller = window.getInsetsController();
                            // The controller can be null. In that case the colours are set but the
                            // icon appearance stays as it was.
                            if (controller != null) {
                                controller.setSystemBarsAppearance(
                                        isLight ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                                                : 0,
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                            }
                        } else {
                            // Legacy approach for older Android versions
                            // The existing visibility flags are kept, and only the two light-bar
                            // bits are toggled.
                            int flags = decorView.getSystemUiVisibility();

                            // For status bar icons
                            if (isLight) {
                                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            } else {
                                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            }

                            // For navigation bar icons
                            if (isLight) {
                                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                            } else {
                                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                            }

                            // Keeps every other visibility flag the decor view had and changes
                            // only the two light-bar bits.
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Handle invalid color format gracefully
                }
            });
        }
    }

    /**
     * Helper method to determine if a color is light or dark
     * 
     * @param color The color to check
     * @return true if the color is light, false if it's dark
     */
    private boolean isLightColor(int color) {
        // Relative luminance (0.2126 * R + 0.7152 * G + 0.0722 * B), normalized to 0..1
        double luminance = Color.red(color) / 255.0 * 0.2126 + Color.green(color) / 255.0 * 0.7152 + Color.blue(color) / 255.0 * 0.0722;
        // Values above 0.35 count as light. For example, #FFD700 gives 1.0·0.2126 + 0.843·0.7152 +
        // 0 ≈ 0.816, which is light, so icons turn dark. #333333 gives 0.2, which is dark, so
        // icons turn light.
        return luminance > 0.35;
    }

    /**
     * Asks user for a permission.
     */
    @JavascriptInterface
    public String askPermission(String perm) {
        // A null name makes the switch throw, and an unknown name requests nothing. Either way the
        // caller still gets a result: "{}" for null, and the status JSON for an unknown name.
        if (!isTrustedOrigin()) return "";
        try {
            Activity activity = (Activity) context; // Needed to request permission
            // The request codes 101 to 104 tell the permission-result callback which request it is
            // answering. Storage uses 103 on both API paths.
            switch (perm) {
                case "microphone":
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // requestPermissions is asynchronous. The JSON returned below shows the
                        // state before the user answers, so the page has to ask again later to see
                        // the choice.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
                    }
                    break;

                case "location":
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
                    }
                    break;

                case "storage":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+ — use granular media permissions
                        List<String> permissionsToRequest = new ArrayList<>();
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                            permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);

                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
                            permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);

                        // On API 33 and above only the missing media permissions are requested,
                        // and nothing at all when both are already held.
                        if (!permissionsToRequest.isEmpty()) {
                            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), 103);
                        }
                    } else {
                        // Android 12 and below — use READ_EXTERNAL_STORAGE
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
                        }
                    }
                    break;
                case "notification":
                    // Below API 33 nothing is requested, because notifications need no runtime
                    // grant there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 104);
                        }
                    }
                    break;

            }

            // Return current permissions
            JSONObject permissions = new JSONObject();
            permissions.put("microphone", ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            permissions.put("location", ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            // The storage value comes from parsing checkPermissions' JSON, so both methods follow
            // the same API-dependent rule.
            permissions.put("storage", new JSONObject(checkPermissions()).getBoolean("storage"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.put("notification", ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
            } else {
                permissions.put("notification", true); // auto granted pre-Android 13
            }
            return permissions.toString();

        } catch (Exception e) {
            // Any exception, such as a failed Activity cast or a null name, gives an empty JSON
            // object instead of an error.
            return "{}";
        }
    }

    /**
     * JavaScript here can call this to 
     * perform secure network calls with encryption
     */
    @JavascriptInterface
    public void sendRequest(String requestId, String url, String method, String body, String headers) {
        // Callers always hear back through returnToJs, even when rejected, so a promise waiting on
        // this requestId is settled.
        if (!isTrustedOrigin()) {
            returnToJs(requestId, false, "Unauthorized origin");
            return;
        }
        // The origin check comes first. After it, only URLs under the backend's prefix are sent, so
        // the device headers never go to other hosts.
        if (!url.startsWith(SngineConfig.backendUrl)) {
            returnToJs(requestId, false, "Blocked: untrusted URL");
            return;
        }

        // The network call runs off the bridge thread because execute() blocks until the response
        // arrives. The result only reaches JS through returnToJs. The executor is shut down once the
        // call is handed to it, so its thread ends when the call does.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // The device id and public key are read fresh for each request. When either is
                // missing, the literal "NA" is passed on to Crypto and the headers.
                SharedPreferences prefs = context.getSharedPreferences("device_id_prefs", Context.MODE_PRIVATE);
                String deviceId = prefs.getString("publicDeviceId", "NA"); // fallback value if missing
                String publicKey = prefs.getString("publicKey", "NA");
                Crypto crypto = new Crypto();
                // The body is always encrypted, even for GET, although it is attached only for
                // POST and PUT.
                JSONObject encryptedBody = crypto.encryptRegularJson(body, publicKey);
                RequestBody requestBody = RequestBody.create(encryptedBody.toString(), MediaType.parse("application/json"));
                Request.Builder builder = new Request.Builder()
                        .url(url);
                // addHeader appends rather than replaces, so a caller header with one of these
                // names is sent as a second value.
                builder.addHeader("Device-Id", deviceId);

                builder.addHeader("Device-Token", crypto.generateDeviceToken(deviceId, publicKey));

                builder.addHeader("Content-Type", "application/json");
                try {
                    // getExtra failures are swallowed, so the request still goes out, just without
                    // the extra header.
                    builder.addHeader("extra", getExtra());
                } catch (Exception ignored){}
                builder.addHeader("Package", context.getPackageName());

                if (headers != null) {
                    if (!headers.trim().isEmpty()) { // checks for null or empty JSON
                        try {
                            JSONObject headersJson = new JSONObject(headers);
                            Iterator<String> keys = headersJson.keys();
                            // A "key" entry is the JWT's "key" claim, wherever it stands in the
                            // headers JSON, and is also sent as a plain header, since only "salt"
                            // takes the other branch. Without it the claim is "".
                            String jwtKey = headersJson.optString("key");
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // The "salt" header is replaced by a signed JWT in the Authorization header
                                if (key.equals("salt")){
                                    JSONObject claims = new JSONObject();
                                    claims.put("reqId", UUID.randomUUID().toString());
                                    claims.put("timestamp", System.currentTimeMillis());
                                    claims.put("key", jwtKey);
                                    // The JWT is signed with the salt value from the headers JSON.
                                    // The claims carry a random UUID and the current time in
                                    // milliseconds, so each token differs.
                                    String jwt = JWTUtil.generateJWT(claims, headersJson.getString(key));
                                    builder.addHeader("Authorization", "Bearer " + jwt);
                                } else {
                                    // getString accepts a number or boolean too and sends its text
                                    // form, for example 5 becomes "5".
                                    builder.addHeader(key, headersJson.getString(key));
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("MYLOG", "Error parsing headers: " + e.getMessage());
                        }
                    }
                }
                // Method matching ignores case. Any method other than POST or PUT, including null
                // or "DELETE", becomes a GET with no body.
                if ("POST".equalsIgnoreCase(method)) builder.post(requestBody);
                else if ("PUT".equalsIgnoreCase(method)) builder.put(requestBody);
                else builder.get();

                // execute() blocks this executor thread until the server answers or the call
                // fails. A failure is handled by the outer catch.
                Response response = httpClient.newCall(builder.build()).execute();
                String responseBody = response.body() != null ? response.body().string() : "";
                // The body is parsed as JSON before the status is checked. An empty or non-JSON
                // body throws, and the caller gets a failure with the parser's message.
                JSONObject encryptedResponse = new JSONObject(responseBody);

                if (!response.isSuccessful()) {
                    // A 503 also sends the WebView to the bundled downtime page. The reply is
                    // still decrypted and reported as a failure below.
                    if (response.code() == 503) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            webView.loadUrl("file:///android_asset/downtime.html");
                        });
                    }
                }
                // Decryption runs for error replies too. If it throws, the caller gets the
                // exception message instead of the server's data.
                JSONObject responseData = crypto.decryptResponse(encryptedResponse);
                Log.d("MYLOG", "Request ID: " + requestId + " Response received");
                if (!response.isSuccessful()){
                    returnToJs(requestId, false, responseData.toString());
                } else {
                    returnToJs(requestId, true, responseData.toString());
                }
            } catch (Exception e) {
                Log.e("MYLOG", "Request ID: " + requestId + " Error: " + e.getMessage());
                returnToJs(requestId, false, e.getMessage());
            }
        });
        executor.shutdown();
    }

    void returnToJs(String requestId, boolean success, String result) {
        // Escape strings safely
        String escapedResult = JSONObject.quote(result);  // Gives a valid JS string with quotes and escaping
        // The id and result become quoted JS string literals, and %b prints true or false. For
        // example, id "a1", true and {"x":1} give window.__nativePromiseResolve("a1", true,
        // "{\"x\":1}");.
        String js = String.format("window.__nativePromiseResolve(%s, %b, %s);",
                JSONObject.quote(requestId), success, escapedResult);
        // evaluateJavascript must run on the WebView's thread, and this is called from the
        // executor thread. The page must define window.__nativePromiseResolve.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Expects Base64 of PEM text. It is decoded twice: first to the PEM text, then, with the
     * armour lines and whitespace removed, to the DER key bytes.
     */
    static String encrypt(String data, String publicKeyBase64) throws Exception {
        String cleaned = new String(Base64.decode(publicKeyBase64, Base64.DEFAULT), StandardCharsets.UTF_8)
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");

        byte[] keyBytes = Base64.decode(cleaned, Base64.NO_WRAP);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(spec);

        // PKCS#1 v1.5 padding limits the input to the key length minus 11 bytes, for example 245
        // bytes for a 2048-bit key. Longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    // This is to make UPI payments
    @JavascriptInterface
    public void openUPIIntent(String urlStr) {
        // Null or empty input is rejected with a toast before any intent is built.
        if (!isTrustedOrigin()) return;
        try {
            if (urlStr == null || urlStr.isEmpty()) {
                Toast.makeText(context, "Invalid UPI URL", Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d("UPI", "URL: " + urlStr);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlStr));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager pm = context.getPackageManager();
            // Checking for handlers first lets an empty result show a toast instead of letting
            // startActivity throw.
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

            int appCount = (apps != null) ? apps.size() : 0;
            Log.d("UPI", "Apps found: " + appCount);

            if (apps == null || apps.isEmpty()) {
                Toast.makeText(context, "No UPI apps found", Toast.LENGTH_LONG).show();
                return;
            }

            Intent chooser = Intent.createChooser(intent, "Pay with UPI");
            // The chooser is the intent being started, so it needs FLAG_ACTIVITY_NEW_TASK as well.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

        } catch (Exception e) {
            Toast.makeText(context, "Error opening UPI", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // Collects network type and battery level as Base64-encoded JSON for the "extra" request header
    public String getExtra() throws JSONException {
        // Keys are added only when known. With no active network, networkType is left out
        // entirely.
        JSONObject json = new JSONObject();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // The type name is the network kind as text, such as "WIFI" or "MOBILE".
                json.put("networkType", activeNetwork.getTypeName());
            }
        }
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for this sticky broadcast returns the latest battery
            // intent without keeping a registration open.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 45 with scale 100 gives 45.0. A scale of 0 yields a
                // non-finite float, which JSONObject.put rejects, and the catch records -1.
                float batteryPct = (level * 100f) / scale;
                json.put("batteryLevel", batteryPct);
            }
        } catch (Exception e) {
            json.put("batteryLevel", -1);
        }
        // NO_WRAP keeps the encoded JSON on one line so it fits in a single HTTP header value.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
