/*
 * Checks a purchase record by verifying its RSA signature with the given public key and then
 * matching the signed JSON to the expected app and product. Any parsing or crypto exception gives
 * false.
 */
package com.dradezo.android;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class PlayReceipt {
    static boolean valid(String data, String signature, String publicKey, String app, String product) {
        try {
            // Blank inputs and oversized data are rejected before any key decoding or signature
            // work.
            if (data.isBlank() || signature.isBlank() || publicKey.isBlank() || data.length() > 65_536) return false;
            var verifier = java.security.Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature))) return false;
            var object = new JSONObject(data);
            // A `purchaseState` of 0 is required, along with a non-blank token under "token" or,
            // if that is absent, "purchaseToken". A record marked suspended is rejected.
            return app.equals(object.getString("packageName")) && product.equals(object.getString("productId")) && object.getInt("purchaseState") == 0
                    && !object.optString("token", object.optString("purchaseToken", "")).isBlank() && !object.optBoolean("suspended", false);
        } catch (Exception ignored) { return false; }
    }
}
