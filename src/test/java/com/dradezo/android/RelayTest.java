package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.dradezo.relay.RelayStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Pairing, bills, photos and cloud backups between two phones through the relay stand-in. Two phones
 * share this process: the one not running has its files/ and no_backup/ folders moved aside (see phone).
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    RelayStandIn relay;
    AppDriver d;
    String on;

    @Before public void up() throws Exception { relay = RelayStandIn.start(18787); }
    @After public void down() { relay.stop(); }

    /**
     * Begins behind Pro activation, a licence check the stand-in always refuses: caches the
     * entitlement for this phone's device and enrols its keys, as activation would have.
     */
    static void activated(Context c) throws Exception {
        RelayPairingClient client = new RelayPairingClient(c);
        assertTrue(c.getSharedPreferences(RelayTransport.localName("cloud-pro"), 0).edit()
            .putString("device", client.identity.advertisement().getString("deviceID")).putLong("until", RelayPairingClient.now() + 86400).commit());
        client.enrol(RelayProtocol.base64url(PortableCrypto.random(32)));
    }

    /**
     * Stops the running phone and starts phone NAME: files/ and no_backup/ of the one leaving are
     * renamed to ON.files and ON.no_backup, NAME's are renamed back (a new phone starts empty).
     * Shared preferences stay cached in the process, so activated() rewrites the entitlement for
     * the phone now running; the Keystore stand-in's wrap key is shared, which both identity files
     * can use.
     */
    AppDriver phone(String name) throws Exception {
        File data = RuntimeEnvironment.getApplication().getDataDir();
        if (d != null) {
            for (Dialog g : new ArrayList<>(ShadowDialog.getShownDialogs())) g.dismiss();
            d.controller.pause().stop().destroy();
            for (String dir : new String[] {"files", "no_backup"}) assertTrue(new File(data, dir).renameTo(new File(data, on + "." + dir)));
        }
        for (String dir : new String[] {"files", "no_backup"}) new File(data, name + "." + dir).renameTo(new File(data, dir));
        on = name;
        d = new AppDriver().start();
        activated(d.a);
        return d;
    }

    RelayPairingScreen sharing() { return d.a.features.relayPairing; }

    /** Presses a Connections & sharing button and waits for its relay work. */
    void relayPress(String label) {
        d.press(label);
        d.waitFor("relay work", () -> !sharing().busy);
    }

    void connections() {
        d.press("My profile").press("Connections & sharing");
        relayPress(sharing().registered ? "Refresh connections & bills" : "Load my connections");
    }

    String error(String hint) {
        return String.valueOf(d.field(hint).getError());
    }

    String comparison() { return d.screen().replaceAll("(?s).*\n([0-9a-f]{4}(-[0-9a-f]{4}){7})\n.*", "$1"); }

    /** Pairing: A shows its code, B pastes it, both compare and approve, each links the other phone to a new person. Ends on A. */
    void pair(String personOnA, String personOnB) throws Exception {
        phone("A"); connections();
        d.press("Connect another phone");
        relayPress("Show my connection QR");
        assertTrue(d.shows("Your connection QR"));
        d.press("Copy connection code");
        String code = d.clipboard();
        phone("B"); connections();
        d.press("Connect another phone").type("Paste a received connection code", code);
        relayPress("Connect using pasted code");
        String shownOnB = comparison();
        d.press("I compared the full code");
        assertFalse("no approval before the other phone's key proof", d.find("Approve this phone").isEnabled());
        phone("A"); connections();
        assertEquals(shownOnB, comparison());
        d.press("I compared the full code");
        relayPress("Approve this phone");
        assertTrue(d.shows("You approved. Waiting for the other phone."));
        phone("B"); connections();
        d.press("I compared the full code");
        relayPress("Approve this phone");
        assertTrue(d.shows("Approved on both phones"));
        d.press("Link to a person").type("New person", personOnB);
        relayPress("Save link");
        phone("A"); connections();
        d.press("Link to a person").type("New person", personOnA);
        relayPress("Save link");
    }

    /** Connect, approve on both, link to a person; then B removes it and it is gone from both. */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    public void connectApproveLinkAndRemove() throws Exception {
        pair("Bea", "Al");
        assertTrue(d.shows("Phone linked to the person on this ledger. No bills were sent."));
        assertTrue(d.shows("Linked to: Bea"));
        phone("B"); connections();
        assertTrue(d.shows("Linked to: Al"));
        relayPress("Remove connection");
        assertFalse(d.screen(), d.shows("Phone ·"));
        phone("A"); connections();
        assertFalse(d.screen(), d.shows("Phone ·"));
    }

    static String recode(String code, String from, String to) {
        String text = new String(Base64.getUrlDecoder().decode(code.substring("dradezo-connect:".length())), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        return "dradezo-connect:" + RelayProtocol.base64url(text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** A code with a changed secret, or one for another relay, is refused before anything is sent; the pasted text stays. */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    public void tamperedOrForeignCodeRefused() throws Exception {
        phone("A");
        RelayPairingClient client = new RelayPairingClient(d.a);
        String code = client.invitation();
        String secret = new String(Base64.getUrlDecoder().decode(code.substring(16)), StandardCharsets.UTF_8).split("\n")[3];
        connections();
        d.press("Connect another phone");
        for (String bad : new String[] {recode(code, secret, RelayProtocol.base64url(PortableCrypto.random(32))),
                recode(code, "dradezo-relay-production", "dradezo-relay-staging")}) {
            d.type("Paste a received connection code", bad);
            relayPress("Connect using pasted code");
            assertTrue(d.screen(), d.shows("Could not verify the connection. Nothing was approved. Refresh before retrying."));
            assertFalse(d.shows("Phone ·"));
            d.press("Connect another phone");
            assertTrue(d.shows("[" + bad + "]"));
        }
        assertTrue(client.list().isEmpty());
    }

    /** A sends bills for review; B accepts one (mirrored in its ledger) and declines the other; A's history shows both answers. */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    public void billReviewedAcceptedAndDeclined() throws Exception {
        pair("Bea", "Al");
        d.press("My profile").type("Your name", "Al A").press("Save profile");
        connections();
        d.press("Add outstanding bill").type("0.00", "12.50").press("Save bill");
        connections();
        d.press("Send a bill for review").type("Amount still unpaid", "20.00").press("Send for review");
        assertEquals("The unpaid amount cannot exceed this entry. Add a separate bill for a new charge.", error("Amount still unpaid"));
        d.type("Amount still unpaid", "10.00");
        relayPress("Send for review");
        d.press("Send a bill for review").type("Amount still unpaid", "10.00").press("Send for review");
        assertEquals("This version was already queued or sent. Check Sent bills.", error("Amount still unpaid"));
        d.type("Amount still unpaid", "4.00");
        relayPress("Send for review");
        phone("B"); connections();
        d.press("Review: Al A · A$10.00");
        assertTrue(d.shows("They say you owe them this amount."));
        relayPress("Accept");
        d.press("Review: Al A · A$4.00");
        relayPress("Decline");
        assertTrue(d.screen(), d.shows("No bills waiting for review"));
        assertTrue(d.shows("Balance: I owe · A$10.00"));
        assertEquals(1, d.a.model.getJSONArray("entries").length());
        assertEquals("purchase", d.a.model.getJSONArray("entries").getJSONObject(0).getString("kind"));
        phone("A"); connections();
        d.press("Sent bills & history");
        assertTrue(d.screen(), d.shows("Outstanding bill · outgoing · accepted"));
        assertTrue(d.shows("Outstanding bill · outgoing · declined"));
    }

    /** Rule: a bill message delivered again after it re-sent an earlier answer for the same revision adds nothing. */
    @Test public void billRedeliveredAfterAnswerIgnored() throws Exception {
        JSONObject ledger = new AppDriver().start().a.ledger();
        long now = RelayPairingClient.now();
        JSONObject bill = WireModel.obj("version", 1, "type", "bill", "billID", WireModel.id(), "kind", "sale", "cents", 500,
            "currencyCode", "AUD", "dateUnix", now, "note", "Lunch", "senderName", "Al");
        bill.put("revision", RelayBills.revision(bill));
        String pair = RelayProtocol.base64url(PortableCrypto.random(32)), sender = RelayProtocol.base64url(PortableCrypto.random(32));
        JSONObject first = WireModel.obj("id", RelayProtocol.base64url(PortableCrypto.random(32)), "pairID", pair, "senderID", sender, "createdAt", now, "expiresAt", now + 3600);
        JSONObject again = WireModel.copy(first).put("id", RelayProtocol.base64url(PortableCrypto.random(32)));
        ledger = RelayBills.receive(ledger, first, bill, null);
        ledger = RelayBills.decide(ledger, RelayBills.records(ledger).getJSONObject(0).getString("id"), false, null, null, false);
        ledger = RelayBills.receive(ledger, again, bill, null);
        assertEquals(2, RelayBills.records(ledger).length());
        assertEquals(ledger.toString(), RelayBills.receive(ledger, again, bill, null).toString());
    }

    /** Creates the vault with a PIN and adds one picture through the system photo picker's result. */
    void vaultWithPhoto() throws Exception {
        VaultTest.vault(d, "123456").press("Choose photos").picked(Intent.ACTION_OPEN_DOCUMENT, d.picture("picked.png")).press("Save photos to vault");
    }

    /** Selects the vault's photo and sends it; with lapse, the cached Pro entitlement has run out first. */
    void sendPhoto(boolean lapse) {
        d.press("Private photo");
        d.press("Send 1 selected photo");
        if (lapse) d.a.getSharedPreferences(RelayTransport.localName("cloud-pro"), 0).edit().putLong("until", RelayPairingClient.now()).commit();
        d.answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** A send whose upload failed waits, is retried, another is cancelled; B approves one delivery into its vault and declines the other. */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosSentRetriedCancelledApprovedDeclined() throws Exception {
        pair("Bea", "Al");
        vaultWithPhoto();
        sendPhoto(false);
        assertEquals("Sent. Your friend can review and save it.", ShadowToast.getTextOfLatestToast());
        sendPhoto(true);
        assertTrue(d.dialogMessage().contains("Restore your Pro purchase in Pro access"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        activated(d.a);
        d.press("My profile").press("Connections & sharing").press("Send or receive private photos").type("Vault code", "123456").press("Unlock vault");
        d.press("Retry photo upload");
        assertEquals("Sent. Your friend can review and save it.", ShadowToast.getTextOfLatestToast());
        sendPhoto(true);
        d.answer(AlertDialog.BUTTON_POSITIVE);
        activated(d.a);
        d.press("My profile").press("Connections & sharing").press("Send or receive private photos").type("Vault code", "123456").press("Unlock vault");
        d.press("Cancel waiting photo upload").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.shows("Send selected photos to connected phone"));
        assertFalse(new File(d.a.getNoBackupFilesDir(), RelayTransport.localName("relay-photo-outbox-v1.json")).exists());
        phone("B"); connections();
        d.press("Send or receive private photos").type("Password (12", "123456").type("Confirm vault", "123456").press("Create private vault");
        assertEquals(d.screen(), 2, d.screen().split("Review photos ·", -1).length - 1);
        d.press("Review photos").press("Approve & save to vault");
        assertEquals(1, d.a.features.vault.photos.length());
        d.press("Review photos").press("Decline & remove cloud copy").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("No photos waiting for review"));
        assertEquals(1, d.a.features.vault.photos.length());
    }

    String cloud() { d.press("My profile").press("Backups & data").press("Encrypted cloud backups"); return d.screen(); }

    /** Upload an encrypted backup, list it, restore it on another phone by recovery code, delete it by that code. */
    @Test @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    public void cloudBackupUploadListRestoreDelete() throws Exception {
        phone("A");
        d.press("+ Add person").type("Name", "Alice").answer(AlertDialog.BUTTON_POSITIVE);
        cloud();
        d.press("Encrypt & upload backup").type("Backup password", "pass-phrase-1").type("Confirm password", "pass-phrase-1").press("Encrypt & upload");
        String code = d.screen().replaceAll("(?s).*\n(dradezo-backup:1:[^\n]+)\n.*", "$1");
        assertTrue(code, code.startsWith("dradezo-backup:1:"));
        d.press("Refresh saved backups");
        assertTrue(d.shows("Show recovery code"));
        phone("B");
        cloud();
        d.type("Paste backup recovery code", "dradezo-backup:1:x").press("Download encrypted backup");
        assertTrue(d.dialogMessage().contains("Paste the complete backup recovery code"));
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Paste backup recovery code", code).press("Download encrypted backup");
        d.type("Backup password", "pass-phrase-1").press("Unlock and review");
        assertTrue(d.screen(), d.shows("1 people"));
        d.press("Replace this phone’s data").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("Alice"));
        cloud();
        d.type("Paste backup recovery code", code).press("Delete cloud copy using this code").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cloud copy deleted", ShadowToast.getTextOfLatestToast());
        d.type("Paste backup recovery code", code).press("Download encrypted backup");
        assertTrue(d.dialogMessage().contains("Could not retrieve this cloud backup. Check the recovery code and connection."));
        phone("A");
        cloud();
        d.press("Refresh saved backups");
        assertTrue(d.screen(), d.shows("No cloud snapshots saved from this device"));
    }

    /** Free run: the relay refuses a phone that was never activated, and "Activate Pro cloud access" shows the Pro gate. */
    @Test public void freeRunActivationShowsProGate() throws Exception {
        d = new AppDriver().start();
        d.press("My profile").press("Connections & sharing");
        relayPress("Load my connections");
        assertTrue(d.screen(), d.shows("Activate Pro cloud access in Connections & sharing, or check the phone’s clock."));
        d.press("Activate Pro cloud access");
        assertEquals("This action needs Pro. Your existing records and photos stay accessible.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("Free edition"));
    }

    /** The identity is created once and loaded from its wrapped file after a restart; a changed file or a lost Keystore key is refused, not replaced. */
    @Test public void deviceIdentityCreatedThenLoaded() throws Exception {
        d = new AppDriver().start();
        String id = RelayDeviceIdentity.loadOrCreate(d.a).advertisement().getString("deviceID");
        d.restart();
        assertEquals(id, RelayDeviceIdentity.loadOrCreate(d.a).advertisement().getString("deviceID"));
        File file = new File(d.a.getNoBackupFilesDir(), RelayTransport.localName("relay-device-v1.bin"));
        byte[] wrapped = java.nio.file.Files.readAllBytes(file.toPath());
        wrapped[40] ^= 1;
        java.nio.file.Files.write(file.toPath(), wrapped);
        assertThrows(javax.crypto.AEADBadTagException.class, () -> RelayDeviceIdentity.loadOrCreate(d.a));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry(RelayTransport.localName("dradezo-private-relay-wrap-v1"));
        assertEquals("Relay device reset required", assertThrows(java.security.InvalidKeyException.class, () -> RelayDeviceIdentity.loadOrCreate(d.a)).getMessage());
        assertArrayEquals(wrapped, java.nio.file.Files.readAllBytes(file.toPath()));
    }
}
