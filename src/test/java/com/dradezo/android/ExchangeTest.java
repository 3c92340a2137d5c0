package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.ClipData;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Profile codes, links and files, received profiles, and reviewed tabs and invitations. Both sides
 * are this app: other() stops one owner's activity and starts the other owner's by swapping
 * files/ledger.json with files/ledger-other.json; the clipboard and shared files stay between them,
 * as they would between two phones joined by a messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /** Stops this owner's app and starts the other owner's (a fresh, blank app the first time). */
    static AppDriver other(AppDriver d) throws Exception {
        d.controller.pause().stop().destroy();
        File files = RuntimeEnvironment.getApplication().getFilesDir(), live = new File(files, "ledger.json"), aside = new File(files, "ledger-other.json"), swap = new File(files, "ledger-swap.json");
        Files.move(live.toPath(), swap.toPath());
        if (aside.exists()) Files.move(aside.toPath(), live.toPath());
        Files.move(swap.toPath(), aside.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new AppDriver().start();
    }

    static AppDriver named(AppDriver d, String name) { return d.press("My profile").type("Your name", name).press("Save profile"); }

    static AppDriver links(AppDriver d) { return d.press("My profile").press("Advanced profile links & files"); }

    /** Shows the owner's profile code and copies its link. */
    static String myLink(AppDriver d) { return links(d).press("Show my QR / profile link").press("Copy link / code").clipboard(); }

    /** Pastes the copied link on the profile links page and previews it. */
    static AppDriver paste(AppDriver d) { return links(d).press("Paste copied link").press("Preview profile or update"); }

    static JSONObject owner(AppDriver d) throws Exception { return d.a.ledger().getJSONObject("ownerProfile"); }

    static void copy(String text) { ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text)); }

    /** Presses (or ticks) the view labelled so in the nearest group that also shows the given text. */
    static void inRow(AppDriver d, String text, String label) {
        for (ViewGroup row = (ViewGroup) d.find(text).getParent(); ; row = (ViewGroup) row.getParent()) {
            List<View> inside = new ArrayList<>(); AppDriver.collect(row, inside);
            for (View v : inside) if (label.equals(AppDriver.label(v))) { d.press(v); return; }
        }
    }

    /** A link carrying the given bytes as its deflated payload, for codes no app would make. */
    static String deflated(byte[] data, byte[] tail) {
        Deflater deflater = new Deflater(); deflater.setInput(data); deflater.finish();
        byte[] out = new byte[64 * 1024]; int size = deflater.deflate(out); deflater.end();
        byte[] all = new byte[size + tail.length]; System.arraycopy(out, 0, all, 0, size); System.arraycopy(tail, 0, all, size, tail.length);
        return "dradezo://profile?data=z." + Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    static AppDriver entry(AppDriver d, String amount, String note) { return d.press("Add entry").type("Amount", amount).type("Note", note).press("Save entry"); }

    /** The QR holds the profile link, the link is copied, and the fuller profile file is shared. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void showMyProfileCode() throws Exception {
        AppDriver d = named(new AppDriver().start(), "Ann");
        String link = myLink(d);
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        JSONObject card = WireModel.decode(link, 32000).getJSONObject("value");
        assertEquals("Ann", card.getString("name"));
        assertEquals(owner(d).getString("identityPublicKey"), card.getString("identityKey"));
        ImageView image = (ImageView) d.views().stream().filter(v -> v instanceof ImageView && "Your profile code".equals(v.getContentDescription())).findFirst().orElseThrow();
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()]; qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, true)).getText());
        d.press("Share update file");
        String file = d.read(d.shared());
        assertEquals("profile", WireModel.decode(file, 400_000).getString("kind"));
    }

    /** A pasted profile link is previewed with its safety code and approved; the profile file refreshes the same person. */
    @Test public void receiveProfileAndApproveConnection() throws Exception {
        AppDriver ann = named(new AppDriver().start(), "Ann");
        myLink(ann); ann.press("Share update file");
        Uri file = ann.shared();
        JSONObject annProfile = owner(ann);
        AppDriver bob = other(ann);
        paste(bob);
        assertTrue(bob.screen(), bob.shows("Review profile") && bob.shows("Ann")
                && bob.shows("Safety code: " + ProfileIdentity.safety(PortableCrypto.bytes(annProfile, "identityPublicKey"))));
        bob.press("Approve connection");
        assertEquals("Profile connected", ShadowToast.getTextOfLatestToast());
        links(bob).press("Open received update file").picked(Intent.ACTION_OPEN_DOCUMENT, file);
        assertTrue(bob.screen(), bob.shows("Review profile") && bob.shows("Ann"));
        bob.press("Approve connection");
        JSONArray contacts = bob.a.ledger().getJSONArray("contacts");
        assertEquals(1, contacts.length());
        assertTrue(annProfile.getString("id").equalsIgnoreCase(contacts.getJSONObject(0).getString("profileID")));
        assertEquals(annProfile.getString("identityPublicKey"), contacts.getJSONObject(0).getString("identityKey"));
    }

    /**
     * Bob reviews Ann's invitation (one entry left out, one adjusted) and approves it; Ann's
     * later tab brings the left-out entry, and her own edit of the adjusted one is a conflict that
     * blocks approval until it is left out.
     */
    @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    @Test public void reviewInvitationAndTab() throws Exception {
        AppDriver ann = named(new AppDriver().start(), "Ann");
        ann.press("People").press("+ Add person").type("Name", "Bob").answer(AlertDialog.BUTTON_POSITIVE);
        entry(entry(ann, "10", "Lunch"), "4", "Taxi").press("Open person profile").press("Create their invitation QR").press("Copy link / code");
        AppDriver bob = paste(other(ann));
        assertTrue(bob.screen(), bob.shows("Review invitation") && bob.shows("Approving sets up your profile as Bob"));
        inRow(bob, "Lunch", "Include this entry");
        inRow(bob, "Taxi", "Adjust this entry");
        bob.type("Amount", "12").press("Use this version");
        bob.press("Approve reviewed update");
        assertEquals("Update approved on this phone", ShadowToast.getTextOfLatestToast());
        JSONObject ledger = bob.a.ledger(), annContact = ledger.getJSONArray("contacts").getJSONObject(0);
        assertEquals("Bob", ledger.getJSONObject("ownerProfile").getString("name"));
        assertEquals("Ann", annContact.getString("name"));
        assertEquals(1, ledger.getJSONArray("entries").length());
        assertEquals(-1200, WireModel.balance(ledger, annContact.getString("id"), Double.MAX_VALUE));
        String code = PersonDealingsTest.codeOn(bob.press("My profile").press("My safety code"));
        assertEquals(code, PersonDealingsTest.codeOn(bob.restart().press("My profile").press("My safety code")));

        myLink(bob);
        ann = paste(other(bob)).press("Approve connection");
        ann.press("Taxi").type("Amount", "6").press("Save entry").press("Open person profile").press("Other ways to share dealings").press("Copy link / code");
        bob = paste(other(ann));
        assertTrue(bob.screen(), bob.shows("Review shared update") && bob.shows("Conflict — adjust or exclude before approving"));
        assertFalse(bob.find("Approve reviewed update").isEnabled());
        inRow(bob, "Taxi", "Include this entry");
        bob.press("Approve reviewed update");
        ledger = bob.a.ledger();
        assertEquals(2, ledger.getJSONArray("entries").length());
        assertEquals(-2200, WireModel.balance(ledger, annContact.getString("id"), Double.MAX_VALUE));
    }

    /** Codes that are not ours, our own, tampered with, padded or expanding too far are refused. */
    @Test public void refusesForeignOwnTamperedAndOversizedCodes() throws Exception {
        AppDriver d = named(new AppDriver().start(), "Ann");
        String link = myLink(d);
        byte[] card = WireModel.decode(link, 32000).getJSONObject("value").toString().getBytes(StandardCharsets.UTF_8);
        String[][] cases = {
            {"https://example.com/profile?data=x", "Not an DradeZo code"},
            {link, "That is your own profile"},
            {WireModel.link("profile", WireModel.decode(link, 32000).getJSONObject("value").put("name", "Mallory"), 2500), "Profile signature could not be verified. Ask for a fresh profile code."},
            {deflated(card, new byte[]{1, 2, 3}), "Unexpected trailing data"},
            {deflated(new byte[ExchangeCodec.MAX + 1], new byte[0]), "Expanded update too large"},
        };
        for (String[] c : cases) {
            links(d).type("Paste an DradeZo link", c[0]).press("Preview profile or update");
            assertTrue(c[1] + " ← " + d.dialogMessage(), d.dialogMessage().contains(c[1]));
            d.answer(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(0, d.a.ledger().getJSONArray("contacts").length());
    }

    /** A known person's profile signed with a new key is only accepted with the reconnect box ticked. */
    @Test public void changedIdentityKeyNeedsConfirmation() throws Exception {
        AppDriver ann = named(new AppDriver().start(), "Ann");
        JSONObject card = WireModel.decode(myLink(ann), 32000).getJSONObject("value"), fresh = new JSONObject();
        ProfileIdentity.ensure(fresh); ProfileIdentity.sign(card, fresh);
        String rekeyed = WireModel.link("profile", card, 2500);
        AppDriver bob = paste(other(ann)).press("Approve connection");
        copy(rekeyed); paste(bob);
        assertTrue(bob.screen(), bob.shows("Identity key changed"));
        bob.press("Approve connection");
        assertTrue(bob.dialogMessage(), bob.dialogMessage().contains("identity key changed"));
        bob.answer(AlertDialog.BUTTON_POSITIVE);
        inRow(bob, "Identity key changed", "I reviewed this identity change and want to reconnect");
        bob.press("Approve connection");
        JSONObject contact = bob.a.ledger().getJSONArray("contacts").getJSONObject(0);
        assertTrue(contact.getBoolean("identityChanged"));
        assertEquals(fresh.getString("identityPublicKey"), contact.getString("identityKey"));
    }

    /** An invitation only sets up an empty app, and a tab for someone else is refused. */
    @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    @Test public void refusesInvitationIntoUsedAppAndTabForAnother() throws Exception {
        AppDriver ann = named(new AppDriver().start(), "Ann");
        ann.press("People").press("+ Add person").type("Name", "Bob").answer(AlertDialog.BUTTON_POSITIVE);
        entry(ann, "10", "Lunch").press("Open person profile").press("Create their invitation QR").press("Copy link / code");
        paste(ann);
        assertTrue(ann.dialogMessage(), ann.dialogMessage().contains("Invitations can only set up an empty app. Use a profile connection for an existing app."));
        ann.answer(AlertDialog.BUTTON_POSITIVE);
        copy(WireModel.link("tab", WireModel.decode(ann.clipboard(), 32000).getJSONObject("value").getJSONObject("tab"), 32000));
        paste(ann);
        assertTrue(ann.dialogMessage(), ann.dialogMessage().contains("This update is for another profile"));
    }
}
