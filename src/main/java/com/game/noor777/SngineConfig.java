package com.game.noor777;

// The app's settings, read by MainActivity and the bridge
public class SngineConfig {
    // Version of the web bundle in the assets; restartApp loads files/web/<version>/ when update_pref names another
    public static final String appVersion = "1.0";
    // The start page, a bundled asset so that the bridge trusts it
    public static final String Sngine_URL = "file:///android_asset/index.html";
    // The only URLs that sendRequest sends to start with this; -Dbackend.url points a run elsewhere
    public static String backendUrl = System.getProperty("backend.url", "https://api.backend.example/");
    // The backend's RSA public key, as Base64 of its PEM
    public static final String publicKey = "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUF2emIyRlRpc0tlR0FGeUNqVHF6SwovcjdxMHRZSWtNUDBGTjEvc3NSR2pwbXNkbFdGaCtpSElPNjAyMUptZVZuZkJUaU9ydHlFQnZIcUo4ckJZWktwCmRFRnpuTTFVZEkxUnk0MGNZdTFrSVFkZXVzb1lMTlluRG5VSUlnYVgvQlRhL056Z3VwZmpOUTB3QnZMVThsSlEKZE4vcktPbEUrREJJZ1F2cVZBRkNBNmpuYnJ2UGVtdHFiaURCZUVHb21QV0hCOXFKVWJsVjAxcVdGeGMwdlNwZApmajg2Qm9INkl1YUNlaEdTbEZFeVpsZ1RkaGppaWladEJZMHQ4UVlzZ05xOHM1UnoybHJuaVZSajgzRHAvOHhxCnQ0a05EVDJNVTdmdm9OMnNud2VyN20wUUZmdmZBUG9za2NNbDdnU0pHRThBeXYrbXF3b3M4NTl2Y2haeWxSTzcKVXdJREFRQUIKLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg==";
}
