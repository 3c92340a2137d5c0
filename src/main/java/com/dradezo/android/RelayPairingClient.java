/*
 * Sends device-signed HTTPS POSTs to a pairing relay, manages a cached Pro cloud entitlement, and
 * runs a two-phone pairing flow of invitation, claim, key proof and approval. Most requests go
 * through call, which first checks Pro for the gated actions, then fetches a server nonce with one
 * signed challenge request and signs the real request with it. The entitlement is kept in
 * SharedPreferences and tied to this device's ID. Connection turns server replies into checked
 * objects, and same compares pair transcripts so device keys cannot change between steps.
 * recoverBackup is the one request sent without a device signature.
 */
package com.dradezo.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device identity is loaded or created once in the constructor, and every signed request and
 * key proof uses it.
 */
final class RelayPairingClient {
    /**
     * Folded into every request transcript, and required as the audience when an invitation code
     * is read.
     */
    static final String AUDIENCE = "dradezo-relay-production";
    final Context context;
    final RelayDeviceIdentity identity;
    RelayPairingClient(Context context) throws Exception {
        this.context = context;
        identity = RelayDeviceIdentity.loadOrCreate(context);
    }
    /**
     * Whole seconds since the epoch; the request time header, validUntil and invitation times are
     * all compared in seconds.
     */
    static long now() { return System.currentTimeMillis() / 1000L; }
    /**
     * Serialises the body once, so the bytes that are signed are exactly the bytes written. The
     * signature covers audience, device ID, nonce, time, method, path and body. The parsed JSON is
     * returned only for status 200.
     */
    private JSONObject signed(String path, JSONObject body, String nonce) throws Exception {
        JSONObject advertisement = identity.advertisement();
        long now = now();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        byte[] transcript = RelayProtocol.transcript(AUDIENCE, advertisement.getString("deviceID"), nonce, now, "POST", path, bytes);
        URL url = new URL(RelayTransport.BASE_URL + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are off, so the signed request is never sent on to another location.
        c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(10_000);
        // Backup and photo calls get a 60-second read timeout; all other paths get 10 seconds.
        boolean storageOperation = path.equals("/v1/backups") || path.equals("/v1/photos");
        c.setReadTimeout(storageOperation ? 60_000 : 10_000); c.setRequestMethod("POST");
        c.setDoOutput(true); c.setFixedLengthStreamingMode(bytes.length);
        c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Cache-Control", "no-store");
        c.setRequestProperty("X-DradeZo-Device", advertisement.getString("deviceID"));
        c.setRequestProperty("X-DradeZo-Nonce", nonce); c.setRequestProperty("X-DradeZo-Time", Long.toString(now));
        c.setRequestProperty("X-DradeZo-Signature", identity.sign(transcript));
        // Any non-200 status throws before the body is read. 401, 429 and 403 each get their own
        // message, and every other status gets a generic one.
        try { try (OutputStream out = c.getOutputStream()) { out.write(bytes); } int status = c.getResponseCode();
            if (status != 200) throw new IOException(status == 401
                    ? "Activate Pro cloud access in Connections & sharing, or check the phone’s clock."
                    : status == 429 ? "Please wait a minute before trying again."
                    : status == 403 ? "Pro cloud access or connection permission could not be verified. Restore Pro access, then refresh."
                    : "The private service is unavailable. Your saved records are safe; try again later.");
            try (InputStream in = c.getInputStream()) { boolean largeResponse = path.equals("/v1/backups") || path.equals("/v1/photos");
                // Reads one byte past the cap to detect oversize. The cap is 12582912 bytes for
                // backups and photos and 262144 bytes otherwise. For example, a 262145-byte reply
                // on /v1/devices yields length 262145 > 262144 and is rejected.
                byte[] response = in.readNBytes((largeResponse ? 12582912 : 262144) + 1);
                if (response.length > (largeResponse ? 12582912 : 262144)) throw new IOException("Unexpected service response.");
                return new JSONObject(new String(response, StandardCharsets.UTF_8)); }
        } finally { c.disconnect(); } }
    /**
     * Static and unsigned, so the secret in the body is the only credential. Both values go
     * through decode with length 32 and the results are discarded, so any exception it throws
     * stops the call before a connection is opened.
     */
    static JSONObject recoverBackup(String backupID, String secret, boolean deleteRecovery) throws Exception {
        RelayProtocol.decode(backupID, 32); RelayProtocol.decode(secret, 32);
        byte[] body = new JSONObject().put("action", deleteRecovery ? "deleteRecovery" : "recover").put("backupID", backupID)
                .put("secret", secret).toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(RelayTransport.BASE_URL + "/v1/backups");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(10_000); c.setReadTimeout(60_000);
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        c.setFixedLengthStreamingMode(body.length); try { try (OutputStream out = c.getOutputStream()) { out.write(body);} 
            // Every non-200 status gives this one message, whether the call was a recovery or a
            // deletion.
            if (c.getResponseCode() != 200) throw new IOException("Could not retrieve this cloud backup. Check the recovery code and connection.");
            // Uses the same one-byte-past-the-cap check as signed, with the larger storage limit.
            try (InputStream in = c.getInputStream()) { byte[] bytes = in.readNBytes(12582912 + 1);
                if (bytes.length > 12582912) throw new IOException("Unexpected backup response");
                return new JSONObject(new String(bytes, StandardCharsets.UTF_8)); } }
        finally { c.disconnect(); } }
    /**
     * The server-supplied nonce is checked with decode before use, and the server's reply is
     * ignored.
     */
    void enrol(String nonce) throws Exception {
        RelayProtocol.decode(nonce, 32);
        JSONObject advertisement = identity.advertisement(); advertisement.put("action", "enrol");
        signed("/v1/devices", advertisement, nonce); }
    void activatePro(String provider, JSONObject evidence) throws Exception {
        // Only these three provider names are sent; anything else fails before any network use.
        if (!Set.of("apk", "google", "apple").contains(provider)) throw new IOException("Unknown purchase provider.");
        JSONObject body = identity.advertisement().put("action", "enrolPro").put("provider", provider).put("evidence", evidence);
        // Calls signed directly with a locally random nonce, skipping both the challenge round
        // trip and the Pro check in call.
        JSONObject response = signed("/v1/pro/activate", body, RelayProtocol.base64url(PortableCrypto.random(32)));
        if (!response.optBoolean("registered") || !response.optBoolean("pro")) throw new IOException("Pro access could not be verified.");
        long validUntil = response.optLong("validUntil", 0);
        // validUntil must lie in the future and at most one day plus 60 seconds ahead. With now =
        // 1000 the accepted range is 1001 to 87460, and a missing value (0) is rejected.
        if (validUntil <= now() || validUntil > now() + 86_400L + 60L) throw new IOException("Unexpected Pro verification response.");
        SharedPreferences entitlement = context.getSharedPreferences(RelayTransport.localName("cloud-pro"), 0);
        // commit is synchronous and its result is checked. Storing the device ID ties the
        // entitlement to this identity.
        if (!entitlement.edit().putString("device", identity.advertisement().getString("deviceID"))
                .putLong("until", validUntil).commit()) throw new IOException("Could not save cloud access. Try again."); }
    void activateOwnedPro() throws Exception {
        // The ledger profile is read only when the context is a MainActivity; otherwise the
        // profile is null and store billing evidence is used.
        JSONObject profile = context instanceof MainActivity ? ((MainActivity) context).ledger().getJSONObject("ownerProfile") : null;
        String provider = "google"; JSONObject evidence = null;
        // A granted APK licence takes precedence. The provider stays "google" only when the
        // evidence comes from StoreBilling.
        if (profile != null && ProAccess.granted(profile)) { provider = "apk";
            evidence = new JSONObject().put("license", profile.getString("apkProLicense")).put("profileID", profile.getString("id"))
                    .put("binding", RelayProtocol.base64url(PortableCrypto.bytes(profile, "apkProBinding"))); }
        if (evidence == null) evidence = StoreBilling.cloudEvidence(context);
        if (evidence == null) throw new IOException("Restore your Pro purchase in Pro access, then activate cloud sharing. Do not pay again if you already own Pro.");
        activatePro(provider, evidence); }
    void ensurePro() throws Exception {
        SharedPreferences entitlement = context.getSharedPreferences(RelayTransport.localName("cloud-pro"), 0);
        // Re-activates when the cached device differs from the current identity, or when 120
        // seconds or less remain. For example, until = now + 100 triggers activation.
        if (!identity.advertisement().getString("deviceID").equals(entitlement.getString("device", ""))
                || entitlement.getLong("until", 0) <= now() + 120) activateOwnedPro(); }
    JSONObject call(String path, JSONObject body) throws Exception {
        String action = body.optString("action");
        // Only creating invitations, claiming, proving, approving, sending bills or photos, and
        // creating backups require Pro; list, revoke and the rest skip the check.
        if ((path.equals("/v1/invitations") && action.equals("create")) || (path.equals("/v1/pairs")
                && Set.of("claim", "proof", "approve").contains(action)) || ((path.equals("/v1/bills")
                || path.equals("/v1/photos")) && action.equals("send")) || (path.equals("/v1/backups") && action.equals("create"))) ensurePro();
        // Each signed request uses a fresh server-issued nonce.
        JSONObject challenge = new JSONObject().put("action", "challenge");
        // The challenge itself is signed with a local random nonce, and the server's returned
        // nonce signs the real request. So each call makes two signed POSTs, or three when Pro is
        // re-activated.
        String challengeNonce = RelayProtocol.base64url(PortableCrypto.random(32));
        String nonce = signed("/v1/devices", challenge, challengeNonce).getString("nonce");
        return signed(path, body, nonce); }
    List<Connection> list() throws Exception {
        JSONArray array = call("/v1/pairs", new JSONObject().put("action", "list"))
                .getJSONArray("connections"); if (array.length() > 50) throw new IOException();
        List<Connection> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(new Connection(array.getJSONObject(i)));
        return result; }
    String invitation() throws Exception {
        JSONObject value = call("/v1/invitations", new JSONObject().put("action", "create"))
                .getJSONObject("invitation");
        RelayProtocol.Invitation invitation = new RelayProtocol.Invitation(value.getString("audience"), value.getString("id"),
                value.getString("secret"), value.getString("inviterID"), value.getString("signingKey"),
                value.getString("agreementKey"), value.getLong("createdAt"), value.getLong("expiresAt"));
        // The code is built by the identity from the server's invitation fields and the current
        // time.
        return identity.invitationCode(invitation, now()); }
    Connection claim(String code) throws Exception {
        // The scanned code is parsed and checked against the current time and AUDIENCE before
        // anything is sent.
        RelayProtocol.Invitation expected = RelayProtocol.readInvitationCode(code, now(), AUDIENCE);
        Connection connection = new Connection(call("/v1/pairs", new JSONObject().put("action", "claim").put("code", code))
                .getJSONObject("connection"));
        // The server's pair must match the QR field by field, including confirmBy equal to the
        // invitation's expiresAt.
        if (!connection.pair.invitationID.equals(expected.id) || !connection.pair.inviterID.equals(expected.inviterID)
                || !connection.pair.inviterSigningKey.equals(expected.signingKey)
                || !connection.pair.inviterAgreementKey.equals(expected.agreementKey)
                || connection.pair.confirmBy != expected.expiresAt) throw new IOException("Connection does not match this QR.");
        // After a successful claim, this phone's key proof is submitted right away.
        return proof(connection); }
    Connection proof(Connection current) throws Exception {
        String role = identity.role(current.pair);
        // Returns the input unchanged, with no request, if the pair is already connected or this
        // role has already proved.
        if (current.state.equals("connected") || current.proofs.containsKey(role)) return current;
        RelayProtocol.KeyProof proof = identity.keyProof(current.pair, role, now());
        JSONObject body = new JSONObject().put("action", "proof").put("pairID", current.pair.pairID)
                .put("proof", new JSONObject().put("mac", proof.mac).put("signature", proof.signature));
        Connection updated = new Connection(call("/v1/pairs", body).getJSONObject("connection"));
        // The pair returned by the server must serialise identically to the one sent.
        same(current, updated); return updated; }
    Connection approve(Connection current, boolean peerProofChecked) throws Exception {
        // The peer is whichever of inviter or recipient this device is not.
        String role = identity.role(current.pair); String peer = role.equals("inviter") ? "recipient" : "inviter";
        // Approval needs three things: the caller's confirmation flag, a proof from the peer, and
        // a successful local check of that proof at the current time.
        if (!peerProofChecked || !current.proofs.containsKey(peer) || !identity.verifyPeerKeyProof(
                current.proofs.get(peer), current.pair, role, now())) throw new IOException("Compare the full code and wait for the other phone’s key proof.");
        // The signature is made over the approval transcript for this pair and this device's role.
        String signature = identity.sign(RelayProtocol.approvalTranscript(current.pair, role));
        JSONObject body = new JSONObject().put("action", "approve").put("pairID", current.pair.pairID)
                .put("signature", signature);
        Connection updated = new Connection(call("/v1/pairs", body).getJSONObject("connection"));
        same(current, updated); return updated; }
    void revoke(String pairID) throws Exception {
        call("/v1/pairs", new JSONObject().put("action", "revoke").put("pairID", pairID)); }
    /**
     * Compares the serialised pair transcripts byte for byte.
     */
    private void same(Connection first, Connection second) throws Exception {
        if (!Arrays.equals(RelayProtocol.pairTranscript(first.pair), RelayProtocol.pairTranscript(second.pair)))
            throw new IOException("Device keys changed. Start a new connection."); }
    /**
     * An immutable view of one server connection; the constructor rejects unexpected states or
     * entries.
     */
    static final class Connection {
        final RelayProtocol.Pair pair; final String state;
        final Map<String, RelayProtocol.KeyProof> proofs = new HashMap<>();
        final Map<String, String> approvals = new HashMap<>();
        Connection(JSONObject value) throws Exception {
            JSONObject pairJson = value.getJSONObject("pair");
            pair = new RelayProtocol.Pair(pairJson.getString("audience"), pairJson.getString("invitationID"), pairJson.getString("pairID"),
                    pairJson.getLong("createdAt"), pairJson.getLong("confirmBy"), pairJson.getString("inviterID"),
                    pairJson.getString("inviterSigningKey"), pairJson.getString("inviterAgreementKey"), pairJson.getString("recipientID"),
                    pairJson.getString("recipientSigningKey"), pairJson.getString("recipientAgreementKey")); RelayProtocol.pairTranscript(pair);
            // Only "pending" and "connected" are accepted.
            state = value.getString("state"); if (!Set.of("pending", "connected").contains(state)) throw new IOException();
            JSONObject proofsJson = value.getJSONObject("proofs"), approvalsJson = value.getJSONObject("approvals");
            for (String role : Set.of("inviter", "recipient")) { if (proofsJson.has(role)) { JSONObject proofJson = proofsJson.getJSONObject(role);
                proofs.put(role, new RelayProtocol.KeyProof(proofJson.getString("mac"), proofJson.getString("signature"))); }
                if (approvalsJson.has(role)) approvals.put(role, approvalsJson.getString(role)); }
            // Rejects keys other than inviter or recipient. For example, proofs
            // {"inviter","observer"} gives a map of size 1 against a JSON length of 2, so it
            // throws.
            if (proofsJson.length() != proofs.size() || approvalsJson.length() != approvals.size()) throw new IOException(); } }
}
