/*
 * Calls the relay's health endpoint and accepts only a 200 reply, at most 4096 bytes, whose JSON
 * names the expected service. The base URL comes from the dradezo.relay system property when set.
 */
package com.dradezo.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class RelayTransport {
    static final String BASE_URL = System.getProperty("dradezo.relay", "https://service.example");
    public static final String STAGING = "https://service-staging.example";
    static final String AUDIENCE = "dradezo-relay-production";

    private RelayTransport() {}
    static String localName(String name) { return "production-" + name; }

    public static JSONObject health() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/health").openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so a redirecting server gives a non-200 code and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Cache-Control", "no-store");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Relay unavailable");
            byte[] response;
            // Read one byte past the limit to detect oversized responses.
            try (InputStream input = connection.getInputStream()) {
                response = input.readNBytes(4097);
            }
            // The 4097-byte read lets exactly 4096 bytes through while rejecting anything longer.
            if (response.length > 4096) throw new IOException("Relay response too large");
            JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
            // getString throws if the service key is absent.
            if (!json.getString("service").equals("dradezo-private-relay")) {
                throw new IOException("Unexpected service");
            }
            return json;
        } finally {
            // Runs on every outcome, so failed checks still release the connection.
            connection.disconnect();
        }
    }

}
