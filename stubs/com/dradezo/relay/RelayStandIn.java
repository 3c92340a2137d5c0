/*
 * A stand-in for the app's private relay service ("dradezo-private-relay", RelayTransport.BASE_URL),
 * which cannot be had here. It serves loopback HTTP from memory: device enrolment and signed-request
 * checks (Ed25519 over the request transcript, single-use server nonces), invitations, pairs
 * (claim, key proof, approval, revoke), bills, photos and cloud backups, each visible only to the
 * devices it belongs to. It keeps no purchase records: /v1/pro/activate always refuses, and no
 * other request is gated on Pro here (the app's own cached-entitlement check still is).
 * Run: java -cp <classes>:<android-all jar> com.dradezo.relay.RelayStandIn PORT
 */
package com.dradezo.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayStandIn {
    static final String AUDIENCE = "dradezo-relay-production";
    static final byte[] X509 = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};
    static final SecureRandom RANDOM = new SecureRandom();
    final HttpServer server;
    final Map<String, JSONObject> devices = new HashMap<>();      // deviceID -> advertisement
    final Map<String, Long> issued = new HashMap<>();             // deviceID + " " + nonce -> expiry
    final Set<String> seen = new HashSet<>();                     // client-chosen nonces already used
    final Map<String, JSONObject> invitations = new HashMap<>(), pairs = new HashMap<>(), bills = new HashMap<>();
    final Map<String, JSONObject> photos = new HashMap<>(), backups = new HashMap<>();
    final Map<String, String> blobs = new HashMap<>();            // photo or backup id -> ciphertext

    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status) { this.status = status; }
    }

    static void check(boolean ok, int status) { if (!ok) throw new Refused(status); }
    static long now() { return System.currentTimeMillis() / 1000L; }
    static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    static String fresh() { byte[] value = new byte[32]; RANDOM.nextBytes(value); return b64(value); }
    static byte[] utf(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    static byte[] decode(String value, int length) {
        if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid relay data");
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        if (decoded.length != length || !b64(decoded).equals(value)) throw new IllegalArgumentException("Invalid relay data");
        return decoded;
    }

    static String sha256(byte[] value) throws Exception { return b64(MessageDigest.getInstance("SHA-256").digest(value)); }

    static boolean verify(String key, byte[] message, String signature) throws Exception {
        byte[] encoded = new byte[44];
        System.arraycopy(X509, 0, encoded, 0, 12);
        System.arraycopy(decode(key, 32), 0, encoded, 12, 32);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
        verifier.update(message);
        return verifier.verify(decode(signature, 64));
    }

    /** The same text as the app's RelayProtocol.pairTranscript. */
    static String pairText(JSONObject p) throws Exception {
        return String.join("\n", "DradeZo relay pair candidate v1", p.getString("audience"), p.getString("invitationID"),
            p.getString("pairID"), Long.toString(p.getLong("createdAt")), Long.toString(p.getLong("confirmBy")),
            p.getString("inviterID"), p.getString("inviterSigningKey"), p.getString("inviterAgreementKey"),
            p.getString("recipientID"), p.getString("recipientSigningKey"), p.getString("recipientAgreementKey"));
    }

    public static RelayStandIn start(int port) throws IOException { return new RelayStandIn(port); }

    public static void main(String[] args) throws Exception {
        System.out.println("Relay stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    RelayStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    void exchange(HttpExchange http) throws IOException {
        int status = 200;
        byte[] reply = new byte[0];
        try (InputStream in = http.getRequestBody()) {
            byte[] body = in.readNBytes(12_582_913);
            check(body.length <= 12_582_912, 413);
            JSONObject result;
            synchronized (this) { result = handle(http, body); }
            reply = utf(result.toString());
        } catch (Refused refused) {
            status = refused.status;
        } catch (Exception error) {
            status = 400;
        }
        http.getResponseHeaders().set("Content-Type", "application/json");
        http.sendResponseHeaders(status, status == 200 ? reply.length : -1);
        try (OutputStream out = http.getResponseBody()) { out.write(reply); }
    }

    JSONObject handle(HttpExchange http, byte[] bytes) throws Exception {
        String method = http.getRequestMethod(), path = http.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/health")) {
            return new JSONObject().put("service", "dradezo-private-relay").put("audience", AUDIENCE).put("status", "ok");
        }
        check(method.equals("POST") && Set.of("/v1/pro/activate", "/v1/invitations", "/v1/pairs", "/v1/backups",
            "/v1/devices", "/v1/bills", "/v1/photos").contains(path), 404);
        JSONObject body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        String action = body.optString("action");
        // Purchase evidence cannot be checked here, so Pro activation is always refused.
        check(!path.equals("/v1/pro/activate"), 403);
        if (path.equals("/v1/backups") && Set.of("recover", "deleteRecovery").contains(action)) return recover(body, action);
        String device = http.getRequestHeaders().getFirst("X-DradeZo-Device");
        String nonce = http.getRequestHeaders().getFirst("X-DradeZo-Nonce");
        String time = http.getRequestHeaders().getFirst("X-DradeZo-Time");
        String signature = http.getRequestHeaders().getFirst("X-DradeZo-Signature");
        check(device != null && nonce != null && time != null && signature != null, 401);
        decode(device, 32); decode(nonce, 32);
        long at = Long.parseLong(time);
        check(Math.abs(now() - at) <= 300, 401);
        boolean enrol = path.equals("/v1/devices") && action.equals("enrol");
        JSONObject known = devices.get(device);
        String key = enrol ? body.getString("signingKey") : known == null ? null : known.getString("signingKey");
        check(key != null, 401);
        byte[] transcript = utf(String.join("\n", "DradeZo relay request candidate v1", AUDIENCE, device, nonce,
            Long.toString(at), method, path, sha256(bytes)));
        check(verify(key, transcript, signature), 401);
        if (path.equals("/v1/devices")) {
            // Challenges and enrolment carry a nonce the client chose: it may be used only once.
            check(seen.add(nonce), 401);
            if (action.equals("challenge")) {
                String issue = fresh();
                issued.put(device + " " + issue, now() + 120);
                return new JSONObject().put("nonce", issue);
            }
            check(enrol && body.getString("deviceID").equals(device), 400);
            decode(body.getString("agreementKey"), 32);
            check(known == null || (known.getString("signingKey").equals(key)
                && known.getString("agreementKey").equals(body.getString("agreementKey"))), 409);
            devices.put(device, new JSONObject().put("deviceID", device).put("signingKey", key)
                .put("agreementKey", body.getString("agreementKey")));
            return new JSONObject().put("registered", true);
        }
        Long expiry = issued.remove(device + " " + nonce);
        check(expiry != null && expiry >= now(), 401);
        switch (path) {
            case "/v1/invitations": return invitation(known, action);
            case "/v1/pairs": return pairs(known, body, action);
            case "/v1/bills": return bills(device, body, action);
            case "/v1/photos": return photos(device, body, action);
            default: return backups(device, body, action);
        }
    }

    JSONObject invitation(JSONObject device, String action) throws Exception {
        check(action.equals("create"), 400);
        long created = now();
        JSONObject invitation = new JSONObject().put("audience", AUDIENCE).put("id", fresh()).put("secret", fresh())
            .put("inviterID", device.getString("deviceID")).put("signingKey", device.getString("signingKey"))
            .put("agreementKey", device.getString("agreementKey")).put("createdAt", created).put("expiresAt", created + 600);
        invitations.put(invitation.getString("id"), invitation);
        return new JSONObject().put("invitation", invitation);
    }

    /** The pair's role for this device, or a 403 when the device is not one of its two. */
    static String role(JSONObject connection, String device) throws Exception {
        JSONObject pair = connection.getJSONObject("pair");
        if (pair.getString("inviterID").equals(device)) return "inviter";
        check(pair.getString("recipientID").equals(device), 403);
        return "recipient";
    }

    JSONObject pairs(JSONObject device, JSONObject body, String action) throws Exception {
        String id = device.getString("deviceID");
        if (action.equals("list")) {
            JSONArray list = new JSONArray();
            pairs.values().removeIf(c -> c.optString("state").equals("pending") && c.optJSONObject("pair").optLong("confirmBy") <= now());
            for (JSONObject connection : pairs.values()) {
                JSONObject pair = connection.getJSONObject("pair");
                if (pair.getString("inviterID").equals(id) || pair.getString("recipientID").equals(id)) list.put(connection);
            }
            return new JSONObject().put("connections", list);
        }
        if (action.equals("claim")) {
            String code = body.getString("code");
            check(code.startsWith("dradezo-connect:"), 400);
            byte[] raw = Base64.getUrlDecoder().decode(code.substring("dradezo-connect:".length()));
            String text = new String(raw, StandardCharsets.UTF_8);
            int cut = text.lastIndexOf('\n');
            String[] fields = text.substring(0, cut).split("\n", -1);
            check(fields.length == 9, 400);
            JSONObject invitation = invitations.get(fields[2]);
            check(invitation != null && now() < invitation.getLong("expiresAt")
                && !invitation.getString("inviterID").equals(id), 404);
            String expected = String.join("\n", "DradeZo relay invitation candidate v1", AUDIENCE, invitation.getString("id"),
                invitation.getString("secret"), invitation.getString("inviterID"), invitation.getString("signingKey"),
                invitation.getString("agreementKey"), Long.toString(invitation.getLong("createdAt")),
                Long.toString(invitation.getLong("expiresAt")));
            // The whole code must be this invitation, secret included, signed by its inviter.
            check(MessageDigest.isEqual(utf(expected), utf(text.substring(0, cut)))
                && verify(invitation.getString("signingKey"), utf(expected), text.substring(cut + 1)), 403);
            invitations.remove(fields[2]);
            JSONObject pair = new JSONObject().put("audience", AUDIENCE).put("invitationID", invitation.getString("id"))
                .put("pairID", fresh()).put("createdAt", now()).put("confirmBy", invitation.getLong("expiresAt"))
                .put("inviterID", invitation.getString("inviterID")).put("inviterSigningKey", invitation.getString("signingKey"))
                .put("inviterAgreementKey", invitation.getString("agreementKey")).put("recipientID", id)
                .put("recipientSigningKey", device.getString("signingKey"))
                .put("recipientAgreementKey", device.getString("agreementKey"));
            JSONObject connection = new JSONObject().put("pair", pair).put("state", "pending")
                .put("proofs", new JSONObject()).put("approvals", new JSONObject());
            pairs.put(pair.getString("pairID"), connection);
            return new JSONObject().put("connection", connection);
        }
        JSONObject connection = pairs.get(body.getString("pairID"));
        if (action.equals("revoke")) {
            if (connection != null) {
                role(connection, id);
                pairs.remove(body.getString("pairID"));
                bills.values().removeIf(m -> m.optString("pairID").equals(body.optString("pairID")));
                photos.values().removeIf(m -> m.optString("pairID").equals(body.optString("pairID")));
            }
            return new JSONObject().put("revoked", true);
        }
        check(connection != null, 404);
        String role = role(connection, id);
        JSONObject pair = connection.getJSONObject("pair");
        check(connection.getString("state").equals("pending") && now() < pair.getLong("confirmBy"), 409);
        String signingKey = device.getString("signingKey"), text = pairText(pair);
        if (action.equals("proof")) {
            JSONObject proof = body.getJSONObject("proof");
            decode(proof.getString("mac"), 32);
            check(verify(signingKey, utf("DradeZo relay pair key proof candidate v1\n" + role + "\n"
                + proof.getString("mac") + "\n" + text), proof.getString("signature")), 403);
            connection.getJSONObject("proofs").put(role, new JSONObject().put("mac", proof.getString("mac"))
                .put("signature", proof.getString("signature")));
        } else {
            check(action.equals("approve"), 400);
            check(connection.getJSONObject("proofs").length() == 2, 409);
            check(verify(signingKey, utf("DradeZo relay pair approval candidate v1\n" + role + "\n" + text),
                body.getString("signature")), 403);
            JSONObject approvals = connection.getJSONObject("approvals").put(role, body.getString("signature"));
            if (approvals.length() == 2) connection.put("state", "connected");
        }
        return new JSONObject().put("connection", connection);
    }

    /** Checks that a bill or photo message goes from this device to the other phone of a connected pair. */
    void routed(JSONObject message, String device) throws Exception {
        decode(message.getString("id"), 32);
        JSONObject connection = pairs.get(message.getString("pairID"));
        check(connection != null && connection.getString("state").equals("connected")
            && message.getString("senderID").equals(device), 403);
        String role = role(connection, device);
        JSONObject pair = connection.getJSONObject("pair");
        check(message.getString("recipientID").equals(pair.getString(role.equals("inviter") ? "recipientID" : "inviterID")), 403);
    }

    JSONObject bills(String device, JSONObject body, String action) throws Exception {
        if (action.equals("send")) {
            JSONObject message = body.getJSONObject("message");
            routed(message, device);
            decode(message.getString("signature"), 64);
            JSONObject stored = bills.get(message.getString("id"));
            check(stored == null || stored.toString().equals(message.toString()), 409);
            bills.put(message.getString("id"), message);
            return new JSONObject().put("stored", true).put("id", message.getString("id"));
        }
        if (action.equals("list")) {
            JSONArray list = new JSONArray();
            for (JSONObject message : bills.values())
                if (message.getString("recipientID").equals(device) && list.length() < 8) list.put(message);
            return new JSONObject().put("messages", list);
        }
        check(action.equals("acknowledge"), 400);
        JSONObject message = bills.get(body.getString("messageID"));
        if (message != null && message.getString("recipientID").equals(device)) bills.remove(body.getString("messageID"));
        return new JSONObject().put("acknowledged", true);
    }

    JSONObject photos(String device, JSONObject body, String action) throws Exception {
        if (action.equals("send")) {
            JSONObject message = new JSONObject(body.getJSONObject("message").toString());
            routed(message, device);
            String ciphertext = (String) message.remove("ciphertext");
            byte[] raw = decode(ciphertext, message.getInt("bytes"));
            check(sha256(raw).equals(message.getString("digest")), 400);
            decode(message.getString("signature"), 64);
            JSONObject stored = photos.get(message.getString("id"));
            check(stored == null || stored.toString().equals(message.toString()), 409);
            photos.put(message.getString("id"), message);
            blobs.put(message.getString("id"), ciphertext);
            return new JSONObject().put("stored", true).put("id", message.getString("id"));
        }
        if (action.equals("list")) {
            JSONArray list = new JSONArray();
            for (JSONObject message : photos.values()) if (message.getString("recipientID").equals(device)) list.put(message);
            return new JSONObject().put("photos", list);
        }
        if (action.equals("withdraw")) {
            JSONObject message = photos.get(body.getJSONObject("message").getString("id"));
            check(message == null || message.getString("senderID").equals(device), 403);
            if (message != null) { photos.remove(message.getString("id")); blobs.remove(message.getString("id")); }
            return new JSONObject().put("withdrawn", true);
        }
        JSONObject message = photos.get(body.getString("photoID"));
        if (action.equals("download")) {
            check(message != null && message.getString("recipientID").equals(device), 404);
            return new JSONObject().put("photo", message).put("ciphertext", blobs.get(message.getString("id")));
        }
        check(action.equals("acknowledge"), 400);
        if (message != null && message.getString("recipientID").equals(device)) { photos.remove(message.getString("id")); blobs.remove(message.getString("id")); }
        return new JSONObject().put("acknowledged", true);
    }

    JSONObject backups(String device, JSONObject body, String action) throws Exception {
        if (action.equals("create")) {
            String id = body.getString("backupID"), secret = body.getString("secret");
            decode(id, 32); decode(secret, 32);
            byte[] raw = decode(body.getString("ciphertext"), body.getInt("bytes"));
            check(raw.length <= 8 * 1024 * 1024 && sha256(raw).equals(body.getString("digest")), 400);
            JSONObject stored = backups.get(id);
            check(stored == null || (stored.getString("owner").equals(device) && stored.getString("secret").equals(sha256(utf(secret)))), 409);
            backups.put(id, new JSONObject().put("id", id).put("owner", device).put("secret", sha256(utf(secret)))
                .put("createdAt", now()).put("bytes", raw.length).put("digest", body.getString("digest")));
            blobs.put(id, body.getString("ciphertext"));
            return new JSONObject().put("stored", true).put("id", id);
        }
        if (action.equals("list")) {
            JSONArray list = new JSONArray();
            for (JSONObject backup : backups.values()) if (backup.getString("owner").equals(device))
                list.put(new JSONObject().put("id", backup.getString("id")).put("createdAt", backup.getLong("createdAt"))
                    .put("bytes", backup.getInt("bytes")));
            return new JSONObject().put("backups", list);
        }
        check(action.equals("delete"), 400);
        JSONObject backup = backups.get(body.getString("backupID"));
        check(backup == null || backup.getString("owner").equals(device), 403);
        backups.remove(body.getString("backupID")); blobs.remove(body.getString("backupID"));
        return new JSONObject().put("deleted", true);
    }

    /** Unsigned: the secret from the recovery code is the only credential. */
    JSONObject recover(JSONObject body, String action) throws Exception {
        String id = body.getString("backupID"), secret = body.getString("secret");
        decode(id, 32); decode(secret, 32);
        JSONObject backup = backups.get(id);
        boolean match = backup != null && MessageDigest.isEqual(utf(backup.getString("secret")), utf(sha256(utf(secret))));
        if (action.equals("deleteRecovery")) {
            // An upload that never arrived may still be discarded.
            check(backup == null || match, 403);
            backups.remove(id); blobs.remove(id);
            return new JSONObject().put("deleted", true);
        }
        check(match, 404);
        return new JSONObject().put("backup", new JSONObject().put("id", id).put("createdAt", backup.getLong("createdAt"))
            .put("bytes", backup.getInt("bytes")).put("digest", backup.getString("digest"))).put("ciphertext", blobs.get(id));
    }
}
