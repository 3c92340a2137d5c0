/*
 * Builds the unlock request text a user copies from a profile and checks a pasted Pro unlock code
 * against it. request hashes a 32-byte profile binding and joins it to the profile UUID.
 * parseRequest splits such text back into UUID and hash. verify checks the code's RSA signature
 * with the key from issuerKey. It then requires the signed payload to name that same UUID and
 * hash, and returns the UUID the payload carries last.
 */
package com.dradezo.android;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/** Builds unlock requests and verifies RSA-signed APK Pro unlock codes. */
public final class ProLicense {
    /**
     * An unlock code must start with PREFIX and a request with REQUEST. A signed payload's first
     * pipe-separated field must equal DOMAIN, so a signature over any other kind of payload is
     * rejected in verify.
     */
    public static final String PREFIX = "OWE-PRO-1.";
    public static final String REQUEST = "OWE-REQUEST-1.";
    public static final String DOMAIN = "DRADEZO-APK-PRO-1";

    /**
     * The binding must be exactly 32 bytes. The profile id is normalised through UUID.fromString,
     * and an invalid UUID throws IllegalArgumentException. A result is always 14 + 36 + 1 + 64 =
     * 115 characters, well under the 160-character limit in parseRequest.
     */
    public static String request(String profileId, byte[] binding) throws Exception {
        if (binding.length != 32) throw new IllegalArgumentException("Invalid profile binding");
        byte[] hashed = MessageDigest.getInstance("SHA-256").digest(binding);
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes as two lowercase hex digits, so -1 becomes "ff";
        // this gives the 64-character form that parseRequest requires.
        for (byte one : hashed) sb.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        return REQUEST + UUID.fromString(profileId).toString() + "." + sb;
    }

    public static String[] parseRequest(String value) {
        if (value == null || value.length() > 160 || !value.startsWith(REQUEST)) throw new IllegalArgumentException("Paste the unlock request from My profile → Pro access.");
        // A limit of -1 keeps trailing empty strings, so input ending in an extra dot yields three
        // parts and is rejected.
        String[] parts = value.substring(REQUEST.length()).split("\\.", -1);
        // The UUID must already be canonical: one with uppercase hex parses but fails the
        // round-trip equality. The hash must be exactly 64 lowercase hex characters.
        if (parts.length != 2 || !UUID.fromString(parts[0]).toString().equals(parts[0]) || !parts[1].matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid unlock request");
        return parts;
    }

    /**
     * The expected request is parsed first, so a malformed request fails before any token work.
     * The signature is checked over the raw payload bytes before the payload is split or trusted.
     */
    public static String verify(String token, String expectedRequest, PublicKey key) throws Exception {
        String[] expected = parseRequest(expectedRequest);
        if (token == null || token.length() > 2048 || !token.startsWith(PREFIX)) throw new IllegalArgumentException("Paste the complete APK Pro unlock code.");
        String[] parts = token.substring(PREFIX.length()).split("\\.", -1);
        // Both segments must be unpadded URL-safe Base64, since '=' is not allowed by the pattern.
        // getUrlDecoder still accepts input without padding, and it throws
        // IllegalArgumentException on a bad length.
        if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9_-]+") || !parts[1].matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid unlock code");
        byte[] payloadData = Base64.getUrlDecoder().decode(parts[0]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payloadData);
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) throw new GeneralSecurityException("This unlock code could not be verified.");
        String[] payload = new String(payloadData, StandardCharsets.US_ASCII).split("\\|", -1);
        // The payload must be exactly DOMAIN|uuid|hash|uuid. Its second and third fields are
        // compared as strings with the parsed request, so they must match its canonical lowercase
        // form.
        if (payload.length != 4 || !DOMAIN.equals(payload[0]) || !expected[0].equals(payload[1]) || !expected[1].equals(payload[2])) throw new GeneralSecurityException("This unlock belongs to a different DradeZo profile. Request a code for this profile.");
        return UUID.fromString(payload[3]).toString();
    }

    /**
     * Each call decodes the embedded X.509 public key encoding into a new RSA PublicKey, which is
     * passed to verify.
     */
    public static PublicKey issuerKey() throws Exception {
        byte[] spki = Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxJgSxFhruVf+t/RzOkPfn/5F6e5sWb9QN4tyGEr42hnMH0kL/XL7M/QQ3NvsBQvQATKBo0vR+6v2Oh8ISv37uoyOJyfgMK/a18HsG/v+mvmRC/Y6kFS3h3WYUmM21bYzDaCQidEZ3SPm5Sem/WZ9D6ozQAWZcCa5M8Kt1vycIz7W7XyvAOH8f7a00bYxQt7mlLEB2B6+KByzPVT96lmfYSeRp9syCmvP5gRH8awxSPXr7LToH9RBcL53gZVUpP6MEXTNLXojmWf8rwqj4JAbhOGMyKWoOtHtqVdNEgpdY05t0MtNs2RoPhJt3TZvndYwE3ggawLe57SD3ZaBbbrAVeZiD8rd1SQNdTWvBY1KXAcGdaNX6vUO0GSNg+mBhzpVzDx3LqQz7fq4R+diWV5SoYZo9EPtn+PSHtD+cv5vkRX3wNIIeYQrEyrKW9MkmGwvHTKJblHL6Dv1mPx2UtAR6wVwVmiTGylU7kMkYYvN9hzJiDH5mFD8TlSMW+s98gANAgMBAAE=");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
    }
}
