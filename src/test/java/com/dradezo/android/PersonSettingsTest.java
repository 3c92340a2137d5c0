package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A person's sharing, update history, appearance, and the people / currency / archive settings. */
@RunWith(RobolectricTestRunner.class)
public class PersonSettingsTest {
    /** A second owner's signed profile card, made by its own blank ledger and identity. */
    static JSONObject bob() throws Exception {
        JSONObject owner = WireModel.blank().getJSONObject("ownerProfile").put("name", "Bob");
        ProfileIdentity.ensure(owner);
        JSONObject card = WireModel.obj("version", 1, "id", owner.getString("id"), "name", "Bob");
        ProfileIdentity.sign(card, owner);
        return card;
    }

    /** Bob's shared update to the profile `to`: a tab as his phone builds it, encoded by WireModel.link. */
    static String update(String to, String currency, long cents) throws Exception {
        double now = WireModel.now();
        JSONArray entries = new JSONArray().put(WireModel.obj("id", WireModel.id(), "date", now - 60, "kind", "sale", "cents", cents, "note", "Tyres"));
        JSONObject tab = WireModel.obj("version", currency.equals("AUD") ? 2 : 3, "currencyCode", currency, "id", WireModel.id(), "sender", bob(),
                "recipientID", to, "recipientName", "Me", "asOf", now, "entries", entries);
        WireModel.tab(tab);
        return WireModel.link("tab", tab, 32000);
    }

    static String me(AppDriver d) throws Exception { return d.a.ledger().getJSONObject("ownerProfile").getString("id"); }

    /** Pastes a received update into the profile tools and previews it. */
    static AppDriver paste(AppDriver d, String link) {
        return d.press("My profile").press("Advanced profile links & files").type("Paste an", link).press("Preview profile or update");
    }

    /** Presses the button so labelled where a section title has the same text. */
    static AppDriver button(AppDriver d, String label) {
        for (android.view.View v : d.views()) if (v instanceof android.widget.Button b && b.getText().toString().equals(label)) return d.press(b);
        throw new AssertionError("No button " + label);
    }

    static JSONObject person(AppDriver d, int i) throws Exception { return d.a.ledger().getJSONArray("contacts").getJSONObject(i); }

    /** Free run: sharing dealings stops at the Pro gate and nothing is made. */
    @Test public void shareDealingsNeedsPro() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Open person profile").press("Other ways to share dealings");
        assertTrue(d.screen(), d.shows("Free edition"));
        assertEquals("This action needs Pro. Your existing records and photos stay accessible.", ShadowToast.getTextOfLatestToast());
        d.press("People").press("Open Alice").press("Open person profile").press("Create their invitation QR");
        assertTrue(d.shows("Pro access"));
    }

    /**
     * With Pro: a connected person's dealings go out as a signed update (QR, link and file);
     * an unconnected one needs their profile first and gets an invitation QR instead.
     */
    @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE)
    @Test public void shareDealingsWithPro() throws Exception {
        AppDriver d = new AppDriver().start();
        paste(d, update(me(d), "AUD", 1250)).press("Approve reviewed update");
        d.press("Open Bob").press("Open person profile").press("Other ways to share dealings");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Save your display name in My profile first"));
        d.answer(AlertDialog.BUTTON_POSITIVE).press("My profile").type("Your name", "Me").press("Save profile");
        d.press("People").press("Open Bob").press("Open person profile").press("Other ways to share dealings");
        assertTrue(d.screen(), d.shows("Update for Bob") && d.shows("Share QR image"));
        JSONObject tab = WireModel.decode(d.press("Copy link / code").clipboard(), 32000).getJSONObject("value");
        assertEquals(person(d, 0).getString("profileID"), tab.getString("recipientID"));
        assertEquals("purchase", tab.getJSONArray("entries").getJSONObject(0).getString("kind"));
        d.press("Share update file");
        assertEquals("tab", WireModel.decode(d.read(d.shared()), 400_000).getString("kind"));
        d.press("People").press("+ Add person").type("Name", "Alice").answer(AlertDialog.BUTTON_POSITIVE);
        d.press("Open person profile").press("Other ways to share dealings");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Connect their profile QR first"));
        d.answer(AlertDialog.BUTTON_POSITIVE).press("Create their invitation QR");
        assertTrue(d.screen(), d.shows("Invitation for Alice"));
        JSONObject invite = WireModel.decode(d.press("Copy link / code").clipboard(), 32000).getJSONObject("value");
        assertEquals(person(d, 1).getString("invitedProfileID"), invite.getString("id"));
        assertEquals("Alice", invite.getJSONObject("profile").getString("name"));
    }

    /** An approved update from a second owner is reverted from the person's update history. */
    @Test public void revertApprovedUpdate() throws Exception {
        AppDriver d = new AppDriver().start();
        paste(d, update(me(d), "AUD", 1250)).press("Approve reviewed update");
        assertEquals("Update approved on this phone", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("I owe · A$12.50"));
        d.press("Open Bob").press("Open person profile").press("Shared update history").press("Review reversal");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("After reversal: Settled · A$0.00"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("Reverted on this phone"));
        JSONObject entry = d.a.ledger().getJSONArray("entries").getJSONObject(0);
        assertTrue(entry.getBoolean("isVoided"));
        assertEquals(1, entry.getJSONArray("changes").length());
    }

    /** Rule: an entry edited after the approval blocks the reversal and nothing changes. */
    @Test public void laterEditBlocksRevert() throws Exception {
        AppDriver d = new AppDriver().start();
        paste(d, update(me(d), "AUD", 1250)).press("Approve reviewed update");
        d.press("Open Bob").press("✎ Edit").type("Amount", "10").press("Save entry");
        d.press("Open person profile").press("Shared update history").press("Review reversal");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Later edits prevent reversal; adjust the entry instead"));
        assertFalse(d.a.ledger().getJSONArray("approvedUpdates").getJSONObject(0).has("revertedAt"));
        assertEquals(1000, d.a.ledger().getJSONArray("entries").getJSONObject(0).getLong("cents"));
    }

    /**
     * A background photo with dimming is saved on the person and drawn behind the dealings;
     * "Revert" returns to the photo after another style; removing it goes back to the default;
     * Cancel keeps nothing.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void appearancePhotoAndDimming() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Open person profile").press("Appearance").press("Candy purple");
        assertTrue(d.shows("Candy purple ✓"));
        d.press("Choose background photo").picked(Intent.ACTION_OPEN_DOCUMENT, d.picture("bg.jpg"));
        d.press("Silver").press("Revert");
        assertFalse(d.screen(), d.shows("✓"));
        for (android.view.View v : d.views()) if (v instanceof SeekBar bar) bar.setProgress(60);
        d.press("Save");
        JSONObject appearance = person(d, 0).getJSONObject("appearance");
        assertEquals("photo", appearance.getString("style"));
        assertEquals(0.9, appearance.getDouble("dimming"), 1e-9);
        assertTrue(d.a.body.getBackground() instanceof BitmapDrawable);
        d.press("Open person profile").press("Appearance").press("Remove background photo").press("Save");
        appearance = person(d, 0).getJSONObject("appearance");
        assertEquals("standard", appearance.getString("style"));
        assertFalse(appearance.has("photo"));
        assertFalse(d.a.body.getBackground() instanceof BitmapDrawable);
        d.press("Open person profile").press("Appearance").press("Silver").press("Cancel");
        assertEquals("standard", person(d, 0).getJSONObject("appearance").getString("style"));
    }

    /** Manage people archives from its own list and removes a person with their entries only. */
    @Test public void managePeopleArchiveAndRemove() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Add entry").type("Amount", "5").press("Save entry");
        d.press("People").press("+ Add person").type("Name", "Bob").answer(AlertDialog.BUTTON_POSITIVE);
        d.press("Add entry").type("Amount", "7").press("Save entry");
        button(d.press("My profile").press("Backups & data"), "Manage people").press("Archive");
        assertTrue(d.screen(), d.shows("Manage people") && d.shows("Unarchive"));
        assertTrue(person(d, 0).has("archivedAt"));
        d.press("Remove person");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Deletes their entries and update history"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        JSONObject ledger = d.a.ledger();
        assertEquals(1, ledger.getJSONArray("contacts").length());
        assertEquals("Bob", person(d, 0).getString("name"));
        assertEquals(1, ledger.getJSONArray("entries").length());
        assertEquals(700, ledger.getJSONArray("entries").getJSONObject(0).getLong("cents"));
        assertFalse(d.shows("Alice"));
    }

    /** Adds an entry to the open person dated months ago, through the entry editor's date picker. */
    static void oldEntry(AppDriver d, int monthsAgo) {
        d.press("Add entry").type("Amount", "5").press("Date:").pickDay(java.time.LocalDate.now().minusMonths(monthsAgo)).press("Save entry");
    }

    /**
     * Each start archives the person idle over 6 months; choosing 3 months archives the person idle
     * longer; a recent entry, a recent correction of an old entry and a person with no entries keep them
     * out; an unarchived person stays snoozed, across a restart too.
     */
    @Test public void autoArchiveSetting() throws Exception {
        AppDriver d = AppDriver.withPerson("Old");
        oldEntry(d, 4);
        d.press("People").press("+ Add person").type("Name", "Fixed").answer(AlertDialog.BUTTON_POSITIVE);
        oldEntry(d, 5);
        d.press("✎ Edit").type("Amount", "6").press("Save entry");
        d.press("People").press("+ Add person").type("Name", "Empty").answer(AlertDialog.BUTTON_POSITIVE);
        d.press("People").press("+ Add person").type("Name", "Idle").answer(AlertDialog.BUTTON_POSITIVE);
        oldEntry(d, 7);
        d.restart();
        assertTrue(person(d, 3).has("archivedAt"));
        assertFalse(person(d, 0).has("archivedAt") || person(d, 1).has("archivedAt") || person(d, 2).has("archivedAt"));
        d.press("My profile").press("Backups & data").press("Archive after inactivity · 6 months");
        d.pressItem("3 months");
        assertTrue(d.screen(), d.shows("Archive after inactivity · 3 months"));
        assertTrue(person(d, 0).has("archivedAt"));
        assertFalse(person(d, 1).has("archivedAt"));
        assertFalse(person(d, 2).has("archivedAt"));
        d.press("Archived people").press("Old").press("Open person profile").press("Unarchive person");
        d.press("My profile").press("Backups & data").press("Archive after inactivity · 3 months");
        d.pressItem("3 months");
        assertFalse(person(d, 0).has("archivedAt"));
        d.restart().press("My profile").press("Backups & data").press("Archive after inactivity · 3 months");
        assertFalse(person(d, 0).has("archivedAt"));
        d.pressItem("Off");
        assertEquals(0, d.a.ledger().getInt("archiveAfterMonths"));
        assertTrue(d.shows("Archive after inactivity · Off"));
    }

    /** Relabelling keeps the amounts, shows the new symbol, and refuses updates in the old currency. */
    @Test public void currencyRelabel() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Add entry").type("Amount", "12.50").press("Save entry");
        d.press("My profile").press("Backups & data").press("Currency · AUD");
        d.pressItem("USD");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Relabel amounts as USD?"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("Currency · USD"));
        assertEquals(1250, d.a.ledger().getJSONArray("entries").getJSONObject(0).getLong("cents"));
        d.press("People");
        assertTrue(d.screen(), d.shows("Owed to me · US$12.50"));
        paste(d, update(me(d), "AUD", 100));
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("This update uses another currency"));
        assertEquals(1, d.a.ledger().getJSONArray("contacts").length());
    }
}
