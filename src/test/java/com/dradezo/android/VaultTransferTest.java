package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Encrypted photo file and nearby transfer between two vaults. Two owners share one test
 * process and one files/ledger.json: the first owner's saved state is moved aside (swap) while the
 * second owner's app runs, and moved back for the first owner's next start.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultTransferTest {
    static final String PIN = "246810";

    /** Picks one test-made JPEG through the gallery's "Choose photos" (the system picker's result) and saves it. */
    static AppDriver addPhoto(AppDriver d, String caption) throws Exception {
        new File(d.a.getCacheDir(), "exports/picked").mkdirs(); d.picture("exports/picked/" + caption + ".jpg");
        d.press("Choose photos").picked(Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://com.dradezo.android.files/picked/" + caption + ".jpg"));
        return d.type("Caption", caption).press("Save photos to vault");
    }

    /** Moves the running owner's files/ledger.json to keepAs and puts restore (if any) in its place. */
    static void swap(String keepAs, String restore) {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "ledger.json").renameTo(new File(files, keepAs)));
        if (restore != null) assertTrue(new File(files, restore).renameTo(new File(files, "ledger.json")));
    }

    /** Free run: the receiving code shows, but sending a file or scanning a nearby QR shows the Pro gate. */
    @Test public void sendingNeedsPro() throws Exception {
        AppDriver d = VaultTest.vault(PIN);
        d.press("Other ways to share").press("Receive encrypted photo file");
        assertTrue(d.press("Copy link / code").clipboard().startsWith("dradezo-vault-key:"));
        d.a.onBackPressed();
        d.press("Send encrypted photo file");
        assertTrue(d.screen(), d.shows("Free edition"));
        d.press("My profile").press("Notes and photo vault").type("Vault code", PIN).press("Unlock vault");
        d.press("Other ways to share").press("Scan nearby receiving QR");
        assertTrue(d.screen(), d.shows("Free edition"));
        assertEquals("This action needs Pro. Your existing records and photos stay accessible.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * B shows its receiving code; A seals a photo for it into a shared package file, which A's
     * own vault refuses; B opens it by ACTION_VIEW, approves, and refuses the same package sent again.
     */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFileSentAndReceived() throws Exception {
        AppDriver d = VaultTest.vault(PIN);
        d.press("Other ways to share").press("Receive encrypted photo file");
        String code = d.press("Copy link / code").clipboard();
        assertTrue(code, code.startsWith("dradezo-vault-key:") && d.shows("Fingerprint: "));
        swap("ledger-b.json", null);
        addPhoto(VaultTest.vault(d.restart(), PIN), "Beach");
        double createdAt = d.a.features.vault.photos.getJSONObject(0).getDouble("createdAt");
        d.press("Beach").press("Other ways to share").press("Send encrypted photo file").type("Paste", code);
        d.press("I confirmed the fingerprint with the recipient").press("Send selected photos");
        Uri file = d.shared();
        d.press("Cancel").press("Other ways to share").press("Receive encrypted photo file").press("Choose encrypted package").picked(Intent.ACTION_OPEN_DOCUMENT, file);
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("This package is for another vault or was damaged"));
        d.answer(AlertDialog.BUTTON_POSITIVE);

        swap("ledger-a.json", "ledger-b.json");
        d.controller.pause().stop().destroy();
        d.start(new Intent(Intent.ACTION_VIEW, file));
        d.type("Vault code", PIN).press("Unlock vault");
        assertTrue(d.screen(), d.shows("Review received photos") && d.shows("Beach"));
        d.press("Approve and save to vault");
        assertEquals("Photos saved in your vault", ShadowToast.getTextOfLatestToast());
        assertEquals(createdAt, d.a.features.vault.photos.getJSONObject(0).getDouble("createdAt"), 0.01);
        d.a.onNewIntent(new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, file));
        d.settle();
        d.press("Approve and save to vault");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("This package is already in your vault"));
        assertEquals(1, d.a.features.vault.photos.length());
    }

    /** Nearby transfer binds a private address; tests run inside the network namespace .ci/run makes. */
    static void inTestNamespace() throws Exception {
        assertTrue("Run inside the 10.77.0.x test network namespace (.ci/run)", NearbyTransfer.localAddress().startsWith("10.77.0."));
    }

    /** B shows a nearby receiving QR; A scans it and sends a photo over the local network; B approves it. */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nearbySentAndApproved() throws Exception {
        inTestNamespace();
        AppDriver b = VaultTest.vault(PIN);
        b.press("Other ways to share").press("Show nearby receiving QR");
        String link = b.press("Copy link / code").clipboard();
        swap("ledger-b.json", null);
        AppDriver a = addPhoto(VaultTest.vault(PIN), "Park");
        a.press("Park").press("Other ways to share").press("Scan nearby receiving QR");
        a.a.onActivityResult(FeatureScreens.QR_CAMERA, Activity.RESULT_OK, new Intent().putExtra("qr", link));
        a.settle();
        a.press("Confirm recipient & send photos");
        assertEquals("Delivered. The recipient still needs to approve saving.", ShadowToast.getTextOfLatestToast());
        b.waitFor("received photos", () -> b.shows("Review received photos") && b.shows("Park"));
        b.press("Approve and save to vault");
        assertEquals("Park", b.a.features.vault.photos.getJSONObject(0).getString("caption"));
    }

    /** A frame sealed under another secret is not acknowledged, the receiver still takes the genuine one, then closes. */
    @Test public void nearbyReceiverRefusesForgedFrame() throws Exception {
        inTestNamespace();
        NearbyTransfer.Server server = new NearbyTransfer.Server(new byte[32]);
        List<String> received = new CopyOnWriteArrayList<>();
        server.start(bytes -> received.add(new String(bytes, StandardCharsets.UTF_8)), received::add);
        NearbyTransfer.Code code = NearbyTransfer.parse(server.code.link());
        NearbyTransfer.Code forged = new NearbyTransfer.Code(code.host(), code.port(), code.expires(), PortableCrypto.random(32), code.recipientKey());
        assertThrows(Exception.class, () -> NearbyTransfer.send(forged, PortableCrypto.utf("forged")));
        NearbyTransfer.send(code, PortableCrypto.utf("genuine"));
        assertEquals(List.of("genuine"), received);
        assertThrows(Exception.class, () -> NearbyTransfer.send(code, PortableCrypto.utf("again")));
    }

    /** Rules: only private IPv4 hosts, ports from 1024 and an expiry within 360 s make a usable nearby code. */
    @Test public void nearbyCodeRules() throws Exception {
        for (String host : List.of("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1")) assertTrue(host, NearbyTransfer.privateIPv4(host));
        for (String host : List.of("172.32.0.1", "172.15.0.1", "192.169.0.1", "127.0.0.1", "10.0.0.01", "10.0.0.256", "10.0.0", "+10.0.0.1"))
            assertFalse(host, NearbyTransfer.privateIPv4(host));
        long now = System.currentTimeMillis() / 1000;
        byte[] key = new byte[32];
        for (NearbyTransfer.Code bad : List.of(new NearbyTransfer.Code("8.8.8.8", 5000, now + 300, key, key),
                new NearbyTransfer.Code("10.0.0.1", 80, now + 300, key, key), new NearbyTransfer.Code("10.0.0.1", 5000, now - 1, key, key),
                new NearbyTransfer.Code("10.0.0.1", 5000, now + 400, key, key)))
            assertEquals(bad.toString(), "This nearby code is expired or unsupported. Ask for a new one.",
                    assertThrows(IllegalArgumentException.class, () -> NearbyTransfer.parse(bad.link())).getMessage());
        assertEquals("Use a current nearby receiving QR", assertThrows(IllegalArgumentException.class, () -> NearbyTransfer.parse("dradezo-vault-key:x")).getMessage());
    }
}
