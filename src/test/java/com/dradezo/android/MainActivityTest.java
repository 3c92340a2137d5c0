/*
 * Robolectric tests that drive MainActivity through AppDriver for first launch, adding people, the
 * entry editor, archiving, the owner's profile, restarting and migrating an older state file.
 * Checks read the live ledger through d.a.ledger() and d.a.rows, and the file on disk through
 * d.stored(), which wraps the ledger with a schema number of 2. The migration test writes
 * ledger.json into files() before the activity starts so the start reads it.
 */
package com.dradezo.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, the people list, the entry editor, archiving, the owner's profile and saved state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static File files() { return RuntimeEnvironment.getApplication().getFilesDir(); }

    /** The README's launcher too: prints the first screen the app shows. */
    @Test public void launchShowsPeopleListAndSavesBlankLedger() throws Exception {
        AppDriver d = new AppDriver().start();
        System.out.println("== MainActivity shows:\n" + d.screen());
        assertTrue(d.shows("No people yet"));
        // The first start writes the wrapped state even with no people, and the owner profile
        // already carries an identity public key.
        assertEquals(2, d.stored().getInt("schema"));
        assertTrue(d.stored().getJSONObject("ledger").getJSONObject("ownerProfile").has("identityPublicKey"));
        d.press("Scan");
        assertTrue(d.screen(), d.shows("Choose QR image"));
    }

    /** A blank name is refused; a named person is added and opened. */
    @Test public void addPerson() throws Exception {
        AppDriver d = new AppDriver().start();
        // The refusal leaves the add dialog open, since the next step types into its Name field.
        d.press("+ Add person").answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a name of 1–80 characters", ShadowToast.getTextOfLatestToast());
        d.type("Name", "Alice").answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.screen(), d.shows("Alice"));
        assertEquals("Alice", d.a.ledger().getJSONArray("contacts").optJSONObject(0).optString("name"));
    }

    /** Add (a bad amount refused with LedgerCore's message), edit with history, remove, pay. */
    @Test public void entryAddEditRemove() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        // 12.505 has three decimal places, so Save is refused with a dialog rather than rounding
        // the amount.
        d.press("Add entry").type("Amount", "12.505").press("Save entry");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("two decimal places"));
        d.answer(AlertDialog.BUTTON_POSITIVE).type("Amount", "12.50").type("Note", "Lunch").press("Save entry");
        assertTrue(d.screen(), d.shows("After entry"));
        // Editing 12.50 to 20 stores cents 2000 and adds one record to the entry's "changes".
        d.press("✎ Edit").type("Amount", "20").press("Save entry");
        JSONObject entry = d.a.ledger().getJSONArray("entries").getJSONObject(0);
        assertEquals(2000, entry.getLong("cents"));
        assertEquals(1, entry.getJSONArray("changes").length());
        assertTrue(d.screen(), d.shows("History"));
        // A payment defaults to the method "Cash"; the list then shows 20.00 − 5.00 = 15.00.
        d.press("Record payment").type("Amount", "5").press("Save entry");
        assertEquals("Cash", d.a.ledger().getJSONArray("entries").getJSONObject(1).getString("method"));
        d.press("People");
        assertTrue(d.screen(), d.shows("15.00"));
        d.press("Hide details");
        assertTrue(d.screen(), d.shows("Balance hidden"));
        d.press("Show details").press("Open Alice").press("✎ Edit").press("Remove entry");
        // Removing marks the row removed rather than dropping it, so exactly one removed row
        // remains among the rows.
        assertEquals(1, d.a.rows.stream().filter(LedgerCore.Row::removed).count());
    }

    /** Archive hides the person from the list and lists them as archived; unarchive snoozes. */
    @Test public void archiveAndUnarchive() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("Open person profile").press("Archive person");
        d.press("People");
        assertFalse(d.screen(), d.shows("Alice"));
        // The archived list is opened by calling the activity method directly; settle lets the
        // redraw finish before the press.
        d.a.archivedPeople(); d.settle();
        d.press("Alice").press("Open person profile").press("Unarchive person");
        JSONObject person = d.a.ledger().getJSONArray("contacts").getJSONObject(0);
        assertFalse(person.has("archivedAt"));
        // Unarchiving clears archivedAt and records archiveSnoozedAt instead.
        assertTrue(person.has("archiveSnoozedAt"));
    }

    /** The owner's profile is saved and everything reads back after a restart. */
    @Test public void profileSavedAndReadBack() throws Exception {
        AppDriver d = AppDriver.withPerson("Alice");
        d.press("My profile").type("Your name", "Me Person").type("Phone", "0400 000 000");
        d.press("+ Add chat username").type("Chat service", "Signal").type("Username", "me").press("Save profile");
        JSONObject owner = d.stored().getJSONObject("ledger").getJSONObject("ownerProfile");
        assertEquals("Me Person", owner.getString("name"));
        assertEquals(1, owner.getJSONArray("usernames").length());
        // restart reloads everything from the saved file, so the person and the owner's name must
        // come back from disk.
        d.restart();
        assertTrue(d.screen(), d.shows("Alice"));
        assertEquals("Me Person", d.a.ledger().getJSONObject("ownerProfile").getString("name"));
    }

    /** An older flat state is kept aside and migrated. */
    @Test public void migratesOlderState() throws Exception {
        String id = "11111111-2222-3333-4444-555555555555", e = "aaaaaaaa-2222-3333-4444-555555555555";
        long time = System.currentTimeMillis() / 1000 * 1000; // recent, so the start's auto-archive leaves Bob listed
        files().mkdirs();
        // The older flat shape: ownerName, contacts and entries at the top level, with no schema
        // field.
        Files.writeString(new File(files(), "ledger.json").toPath(), "{\"ownerName\":\"Old\",\"contacts\":[{\"id\":\"" + id
                + "\",\"name\":\"Bob\"}],\"entries\":[{\"id\":\"" + e + "\",\"contactId\":\"" + id
                + "\",\"time\":" + time + ",\"kind\":\"sale\",\"cents\":500,\"note\":\"x\",\"method\":null,\"removed\":false}]}");
        AppDriver d = new AppDriver().start();
        assertTrue(d.screen(), d.shows("Bob"));
        // Start keeps the old file as ledger-before-schema2.json, writes schema 2, and keeps the
        // entry's time unchanged.
        assertTrue(new File(files(), "ledger-before-schema2.json").exists());
        assertEquals(2, d.stored().getInt("schema"));
        assertEquals(time, d.a.rows.get(0).time());
    }
}
