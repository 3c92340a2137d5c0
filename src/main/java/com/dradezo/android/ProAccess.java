/*
 * APK Pro state kept in the owner profile: a random 32-byte binding (apkProBinding) that the
 * unlock request hashes, and the redeemed unlock code (apkProLicense). Pro counts only while that
 * code verifies against this profile's request and the issuer key.
 */
package com.dradezo.android;

import org.json.JSONObject;

final class ProAccess {
    static void ensureBinding(JSONObject profile) throws Exception {
        if (!WireModel.has(profile, "apkProBinding")) profile.put("apkProBinding", PortableCrypto.b64(PortableCrypto.random(32)));
    }

    static String request(JSONObject profile) throws Exception {
        return ProLicense.request(profile.getString("id"), PortableCrypto.bytes(profile, "apkProBinding"));
    }

    /** Never throws: a missing, malformed or foreign licence simply means no grant. */
    static boolean granted(JSONObject profile) {
        try { return WireModel.has(profile, "apkProLicense") && ProLicense.verify(profile.getString("apkProLicense"), request(profile), ProLicense.issuerKey()) != null; }
        catch (Exception ignored) { return false; }
    }

    static boolean allowed(JSONObject profile) { return BuildConfig.DEVELOPMENT_PRO || granted(profile); }

    /** Stores the code only after it verifies; ProLicense's message reaches the user otherwise. */
    static void redeem(JSONObject profile, String code) throws Exception {
        String token = code.trim();
        ProLicense.verify(token, request(profile), ProLicense.issuerKey());
        profile.put("apkProLicense", token);
    }
}
