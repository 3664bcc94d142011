package com.game.noor777;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendStub;
import com.sun.net.httpserver.HttpServer;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// sendRequest through Crypto and JWTUtil to the backend stand-in in stubs/
public class SendRequestTest extends StartedApp {
    private static final String PREFIX = "window.__nativePromiseResolve(";
    private HttpServer backend;
    private String url;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(0, "pepper");
        url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
        SngineConfig.backendUrl = url;
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    // The arguments of what the page was told: [requestId, ok, result]
    private JSONArray answer() throws Exception {
        String js = pageWasTold();
        assertTrue(js, js.startsWith(PREFIX) && js.endsWith(");"));
        return new JSONArray("[" + js.substring(PREFIX.length(), js.length() - 2) + "]");
    }

    @Test
    public void postComesBackDecryptedWithTheKeyClaimWhereverItStands() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        bridge.sendRequest("r1", url + "orders", "POST", "{\"item\":7}", "{\"salt\":\"pepper\",\"key\":\"k-42\"}");
        JSONArray answer = answer();
        assertEquals("r1", answer.getString(0));
        assertTrue(answer.getBoolean(1));
        JSONObject echo = new JSONObject(answer.getString(2));
        assertEquals("POST", echo.getString("method"));
        assertEquals("/orders", echo.getString("path"));
        assertEquals("{\"item\":7}", echo.getString("body"));
        assertEquals("k-42", echo.getString("key"));
        String deviceId = activity.getSharedPreferences("device_id_prefs", Context.MODE_PRIVATE).getString("publicDeviceId", "NA");
        assertEquals(deviceId, echo.getString("deviceId"));
        // The thread that made the request ends once it has answered: requests leave no idle threads
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void urlOutsideTheBackendIsBlocked() throws Exception {
        bridge.sendRequest("r2", "https://elsewhere.example/orders", "POST", "{}", "{\"salt\":\"pepper\"}");
        assertEquals("[\"r2\",false,\"Blocked: untrusted URL\"]", answer().toString());
    }

    @Test
    public void maintenanceLoadsTheDowntimePage() throws Exception {
        bridge.sendRequest("r3", url + "maintenance", "POST", "{}", "{\"salt\":\"pepper\"}");
        JSONArray answer = answer();
        assertFalse(answer.getBoolean(1));
        assertEquals("/maintenance", new JSONObject(answer.getString(2)).getString("path"));
        assertEquals("file:///android_asset/downtime.html", web.getLastLoadedUrl());
    }

    @Test
    public void wrongSaltIsUnauthorized() throws Exception {
        bridge.sendRequest("r4", url + "orders", "POST", "{}", "{\"salt\":\"salt\"}");
        JSONArray answer = answer();
        assertFalse(answer.getBoolean(1));
        assertEquals("Unauthorized", new JSONObject(answer.getString(2)).getString("error"));
    }
}
