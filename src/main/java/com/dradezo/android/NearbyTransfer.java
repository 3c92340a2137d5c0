/*
 * Moves one encrypted payload between two devices on the same private IPv4 network. The receiving
 * side builds a Server, which binds a system-chosen port on a local address, creates a 32-byte
 * secret and a 300-second expiry, and publishes them through Code.link as a QR string. The sending
 * side turns that string back into a Code with parse and calls send. send seals the payload under
 * the secret, writes one length-prefixed frame and waits for a sealed acknowledgement. The
 * Server's worker thread accepts connections until one transfer succeeds, the code expires or
 * close is called, and close then zeroes the shared secret.
 */
package com.dradezo.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/** One-shot local-network transfer implemented with JDK sockets and shared AEAD. */
public final class NearbyTransfer {
    public static final String PREFIX = "dradezo-nearby:";
    /**
     * AAD is bound to the sender's frame and ACK to the reply, so a frame sealed for one direction
     * fails to open as the other.
     */
    public static final byte[] AAD = "DradeZo nearby v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] ACK = "DradeZo nearby response v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Upper bound on an incoming frame: the sender's 24000000-byte payload cap plus 28, the same
     * 28 that read accepts as the smallest frame.
     */
    public static final int MAX = 24000028;

    /**
     * A Server's Code holds the same secret array that the Server zeroes on close, so its secret
     * is cleared when that Server closes.
     */
    public record Code(String host, int port, long expires, byte[] secret, byte[] recipientKey) {
        public String link() throws Exception {
            // The link is the prefix followed by unpadded URL-safe Base64 of a JSON object, and
            // parse reads its fields back under the same names.
            return PREFIX + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(WireModel.obj("version", 1, "host", host, "port", port, "expires", expires,
                    "secret", PortableCrypto.b64(secret), "recipientKey", PortableCrypto.b64(recipientKey)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean privateIPv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            // The pattern rejects signs, blanks and leading zeros and allows at most three digits,
            // so parseInt only sees plain numbers; values up to 999 still need the range check
            // below.
            try { if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false; octets[i] = Integer.parseInt(parts[i]); }
            catch (Exception unused) { return false; }
            if (octets[i] > 255) return false;
        }
        return octets[0] == 10 || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    /**
     * Rejects anything without the prefix or longer than 1500 characters before decoding;
     * malformed Base64 or JSON, or a missing field, throws from the decoder or JSONObject instead
     * of from require.
     */
    public static Code parse(String link) throws Exception {
        String trimmed = link.trim();
        WireModel.require(trimmed.startsWith(PREFIX) && trimmed.length() <= 1500,
                "Use a current nearby receiving QR");
        JSONObject o = new JSONObject(new String(
                Base64.getUrlDecoder().decode(trimmed.substring(PREFIX.length())), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000, expires = o.getLong("expires");
        String host = o.getString("host");
        int port = o.getInt("port");
        byte[] secret = PortableCrypto.bytes(o, "secret"), recipient = PortableCrypto.bytes(o, "recipientKey");
        // The expiry must lie in the future and at most 360 seconds ahead; a Server sets 300,
        // which leaves 60 seconds of slack between the two clocks.
        WireModel.require(o.getInt("version") == 1 && privateIPv4(host) && port >= 1024 && port <= 65535 &&
                        expires > now && expires <= now + 360 && secret.length == 32 && recipient.length == 32,
                "This nearby code is expired or unsupported. Ask for a new one.");
        return new Code(host, port, expires, secret, recipient);
    }

    /**
     * A frame is a four-byte big-endian length followed by the bytes; the flush makes the whole
     * frame leave before the caller starts waiting for a reply.
     */
    static void write(OutputStream output, byte[] frame) throws Exception {
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(frame.length); data.write(frame); data.flush();
    }

    static byte[] read(InputStream input, int maxFrame) throws Exception {
        DataInputStream data = new DataInputStream(input);
        int length = data.readInt();
        // The length is checked before allocating, so a bad length never causes an allocation
        // above maxFrame; the receiver passes MAX and the sender passes 1024 for the
        // acknowledgement.
        WireModel.require(length >= 28 && length <= maxFrame, "Invalid nearby frame");
        byte[] frame = new byte[length];
        data.readFully(frame);
        return frame;
    }

    /**
     * Each call uses a new Sender that is closed afterwards, so it makes exactly one connection
     * attempt.
     */
    public static void send(Code code, byte[] ciphertext) throws Exception {
        try (Sender sender = new Sender()) {
            sender.send(code, ciphertext);
        }
    }

    public static final class Server implements AutoCloseable {
        public final Code code;
        private final ServerSocket listener;
        private volatile Socket active;
        private volatile boolean closed;
        public Server(byte[] recipientKey) throws Exception { this(recipientKey, localAddress()); }
        Server(byte[] recipientKey, String host) throws Exception {
            // Port 0 lets the system pick a free port, and the one-second accept timeout lets the
            // worker loop recheck closed and the expiry at least once a second.
            listener = new ServerSocket(0, 1, InetAddress.getByName(host));
            listener.setSoTimeout(1000);
            code = new Code(host, listener.getLocalPort(), System.currentTimeMillis() / 1000 + 300, PortableCrypto.random(32), recipientKey);
        }
        public void start(Receiver receiver, Consumer<String> onError) {
            Thread worker = new Thread(() -> {
                try {
                    while (!closed && System.currentTimeMillis() / 1000 < code.expires) {
                        Socket accepted;
                        try { accepted = listener.accept(); } catch (SocketTimeoutException ignored) { continue; }
                        // Published so that close, running on another thread, can break a blocked
                        // read by closing this socket.
                        active = accepted;
                        try (Socket socket = accepted) {
                            // Each read on an accepted connection may wait up to 15 seconds before
                            // the attempt fails.
                            socket.setSoTimeout(15000);
                            byte[] plaintext = PortableCrypto.open(read(socket.getInputStream(), MAX), code.secret, AAD);
                            // Checked again after decryption, so a transfer that finishes after
                            // expiry or after close is never passed to the receiver.
                            WireModel.require(!closed && System.currentTimeMillis() / 1000 < code.expires, "Transfer expired");
                            receiver.received(plaintext);
                            // The acknowledgement goes out only after receiver.received returns,
                            // so a receiver that throws leaves the sender without one.
                            write(socket.getOutputStream(), PortableCrypto.seal("received".getBytes(StandardCharsets.UTF_8), code.secret, ACK));
                        } catch (Exception rejected) {
                            // A failed attempt keeps listening until the code expires or is closed.
                            if (!closed) continue;
                        } finally { active = null; }
                        break;
                    }
                    // Accept timeouts end the loop silently, so the expiry message is reported
                    // here; a close call suppresses both error messages.
                    if (!closed && System.currentTimeMillis() / 1000 >= code.expires) onError.accept("Nearby code expired. Create a new code.");
                } catch (Exception error) { if (!closed) onError.accept("Nearby connection closed. Try a fresh QR."); }
                finally { close(); }
            }, "DradeZo-nearby-receiver");
            worker.start();
        }
        /**
         * Can run twice, from the caller and from the worker's finally, and every step tolerates
         * that.
         */
        @Override public void close() {
            closed = true;
            try { listener.close(); } catch (Exception ignored) {}
            Socket socket = active;
            if (socket != null) try { socket.close(); } catch (Exception ignored) {}
            Arrays.fill(code.secret, (byte) 0);
        }
    }
    /**
     * Called on the worker thread with the opened payload; throwing rejects this attempt, and the
     * server keeps listening until expiry.
     */
    public interface Receiver { void received(byte[] encryptedPackage) throws Exception; }

    /**
     * Single use: send always closes the socket on the way out, and closed then makes any later
     * send fail its first check.
     */
    public static final class Sender implements AutoCloseable {
        private final Socket socket = new Socket();
        private volatile boolean closed;
        public void send(Code code, byte[] ciphertext) throws Exception {
            WireModel.require(!closed && privateIPv4(code.host) && code.port >= 1024 && code.port <= 65535 &&
                    code.expires > System.currentTimeMillis() / 1000 && ciphertext.length <= 24000000,
                    "Transfer expired, cancelled or too large");
            try {
                // Ten seconds to connect and twenty per read; closed is checked again because
                // close may run on another thread while connecting.
                socket.connect(new InetSocketAddress(code.host, code.port), 10000);
                socket.setSoTimeout(20000);
                WireModel.require(!closed, "Transfer cancelled");
                write(socket.getOutputStream(), PortableCrypto.seal(ciphertext, code.secret, AAD));
                // The reply must open under the secret with ACK and equal the bytes of "received";
                // anything else, including a frame over 1024 bytes, fails the send.
                byte[] acknowledgement = PortableCrypto.open(read(socket.getInputStream(), 1024), code.secret, ACK);
                WireModel.require(!closed && Arrays.equals(acknowledgement, "received".getBytes(StandardCharsets.UTF_8)),
                        "Receiver did not acknowledge the transfer");
            } finally { close(); }
        }
        @Override public void close() { closed = true; try { socket.close(); } catch (Exception ignored) {} }
    }

    /**
     * Returns the first private IPv4 address on an up, non-loopback interface; addresses from
     * interfaces whose names start with wlan are moved to the front so they win, and finding none
     * throws.
     */
    public static String localAddress() throws Exception {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        List<String> addresses = new ArrayList<>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface device = interfaces.nextElement();
            if (!device.isUp() || device.isLoopback()) continue;
            Enumeration<InetAddress> values = device.getInetAddresses();
            while (values.hasMoreElements()) {
                InetAddress inetAddress = values.nextElement(); String address = inetAddress.getHostAddress();
                if (inetAddress instanceof Inet4Address && privateIPv4(address)) {
                    if (device.getName().startsWith("wlan")) addresses.add(0, address); else addresses.add(address);
                }
            }
        }
        WireModel.require(!addresses.isEmpty(), "Connect both phones to the same Wi-Fi or hotspot first");
        return addresses.get(0);
    }
}
