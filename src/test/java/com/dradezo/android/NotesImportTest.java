/*
 * Drives the notes import screen end to end through AppDriver, and calls NotesImport's parse and
 * apply rules directly. The screen tests reach the screen with importScreen and give it text in
 * one of three ways: pasted, from a chosen PNG drawn by page, or from that PNG written into the
 * camera's output Uri. They read the recognised text back from the first field with source.
 * reviewAll sets each review card's direction and ticks its check box, which saving requires. The
 * rule tests build reviewed rows with row, run apply on a ledger from a fresh start, and use
 * refused to match the start of each refusal message.
 */
package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Notes import sources (pasted, photo, camera, licences), review and save; NotesImport rules. */
@RunWith(RobolectricTestRunner.class)
public class NotesImportTest {
    /**
     * Starts the app fresh and walks the menus from My profile to the import screen, so each test
     * begins on that screen.
     */
    static AppDriver importScreen() {
        return new AppDriver().start().press("My profile").press("Backups & data").press("Import bills from photo or notes");
    }

    /** Picks a direction on every review card, as a user would in its spinner, then ticks each card's check box. */
    static void reviewAll(AppDriver d, int direction) {
        // Review spinners are told apart from other spinners by their first item, the "Choose
        // entry direction" prompt; direction is an item index, so 0 would leave the prompt
        // selected.
        for (View v : d.views()) if (v instanceof Spinner s && "Choose entry direction".equals(s.getItemAtPosition(0))) {
            // setSelection alone changes the widget; the listener is called directly so the card
            // records the choice now instead of after a layout pass.
            s.setSelection(direction); s.getOnItemSelectedListener().onItemSelected(s, null, direction, direction);
        }
        // A click toggles the box, so only unticked boxes are clicked; calling reviewAll twice
        // still leaves every box ticked.
        for (View v : d.views()) if (v instanceof CheckBox c && c.getText().toString().startsWith("I checked this person") && !c.isChecked()) c.performClick();
    }

    /** A white page with large black printed lines, saved as a PNG file. */
    static File page(String... lines) throws Exception {
        // Each line gets 120 pixels of height on top of a 160-pixel margin: two lines make a
        // 1400×400 page with baselines at 150 and 270, and no lines give a blank 1400×160 page.
        Bitmap bitmap = Bitmap.createBitmap(1400, 160 + 120 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(72);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 150 + 120 * i, paint);
        // Written to the app's cache directory so the app can open it through a file Uri.
        File file = File.createTempFile("notes", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        // compress must report success, so a failed write fails the test here rather than later at
        // text recognition.
        try (var out = new FileOutputStream(file)) { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)); }
        return file;
    }

    /**
     * Relies on the source text box being the first editable field on the screen.
     */
    static String source(AppDriver d) { return d.fields().get(0).getText().toString(); }

    /** Pasted text and licences: unreviewed rows are refused, reviewed rows are saved to the ledger. */
    @Test public void pastedNotesReviewedAndSaved() throws Exception {
        AppDriver d = importScreen();
        // The licences dialog is checked and dismissed before any notes are typed.
        d.press("Text recognition licences");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Tesseract English trained data"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        // Two lines give two suggested rows, Alice's amount without a dollar sign and Bob's with
        // one.
        d.type("Paste notes here", "Alice 12.50 lunch\nBob owes me $20 taxi").press("Prepare review");
        assertTrue(d.screen(), d.shows("Original line: Bob owes me $20 taxi"));
        // The first save, before any card is reviewed, is refused with a dialog and nothing is
        // saved.
        d.press("Save reviewed entries");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Review each selected entry"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        // Both cards get direction index 1; the check on Bob's entry shows it is stored as kind
        // "sale".
        reviewAll(d, 1);
        d.press("Save reviewed entries");
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("Save 2 reviewed entries?"));
        d.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Reviewed entries saved", ShadowToast.getTextOfLatestToast());
        // Restarting reads the ledger back from storage, so the checks cover what was persisted.
        JSONObject ledger = d.restart().a.ledger();
        JSONArray contacts = ledger.getJSONArray("contacts"), entries = ledger.getJSONArray("entries");
        assertEquals("Alice", contacts.getJSONObject(0).getString("name"));
        assertEquals("Bob", contacts.getJSONObject(1).getString("name"));
        // 12.50 is stored as 1250 cents and $20 as 2000.
        assertEquals(1250, entries.getJSONObject(0).getLong("cents"));
        assertEquals(2000, entries.getJSONObject(1).getLong("cents"));
        assertEquals("sale", entries.getJSONObject(1).getString("kind"));
    }

    /** From a chosen photo: a blank page finds no text; a printed page is read on the device into the source text. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void photoReadOnDevice() throws Exception {
        AppDriver d = importScreen();
        // page() with no lines is a blank image, which leads to the "No readable text found."
        // dialog.
        d.press("Choose photo / screenshot").picked(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(page()));
        assertTrue(d.dialogMessage(), d.dialogMessage().contains("No readable text found."));
        // After dismissing it, a page with two printed lines is picked from the same button.
        d.answer(AlertDialog.BUTTON_POSITIVE).press("Choose photo / screenshot").picked(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(page("Alice 12.50 lunch", "Bob 7.25 taxi")));
        assertTrue(source(d), source(d).contains("Alice 12.50 lunch") && source(d).contains("Bob 7.25 taxi"));
        d.press("Prepare review");
        // Prepare review treats recognised text the same way as pasted text.
        assertTrue(d.screen(), d.shows("Original line: Bob 7.25 taxi"));
    }

    /** From the camera: the capture written to the app's output Uri is cleaned and read. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void cameraPhotoRead() throws Exception {
        AppDriver d = importScreen();
        // The camera permission is granted first, so the press is expected to start the capture
        // Intent at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        d.press("Take a photo of the page");
        Intent capture = AppDriver.started(d.a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chooses where the capture goes; the test writes a printed page there, as a
        // camera app would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = d.a.getContentResolver().openOutputStream(output, "w")) {
            out.write(java.nio.file.Files.readAllBytes(page("Carol 30 pizza").toPath()));
        }
        // The result carries no data Intent because the image is already at the output Uri; settle
        // lets the reading finish.
        d.a.onActivityResult(207, Activity.RESULT_OK, null);
        d.settle();
        assertTrue(source(d), source(d).contains("Carol 30 pizza"));
    }

    static List<NotesImport.Row> parse(String text) { return NotesImport.parse(text); }

    /**
     * Checks the exception type and that its message starts with the expected text, so wording
     * after that prefix may change.
     */
    static void refused(String message, ThrowingRunnable run) {
        Exception e = assertThrows(IllegalArgumentException.class, run::run);
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
    /**
     * Lets lambdas that throw checked exceptions be passed to refused.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    /** Names come from the words before the first amount without keywords; every money amount is a row, also one that ends a sentence; dates and fractions are not money. */
    @Test public void parseFindsNamesAndAmounts() {
        // Worked example: the Dave line holds $400 and $100, so it makes two rows that share Dave.
        // Sam's $1,250.5 loses its comma, while 3/4 and 12/05 are not taken as money. The blank
        // line makes no row, and "lunch with nobody" still makes a row with an empty name and
        // amount.
        var rows = parse("Dave — $400 for tyres, paid $100\n\n  Sam owes me $1,250.5 for 3/4 of rent on 12/05  \nlunch with nobody");
        assertEquals(4, rows.size());
        assertEquals(List.of("Dave", "Dave", "Sam", ""), rows.stream().map(r -> r.name).toList());
        assertEquals(List.of("400", "100", "1250.5", ""), rows.stream().map(r -> r.amount).toList());
        assertEquals("Sam owes me $1,250.5 for 3/4 of rent on 12/05", rows.get(2).source);
        // The amount comes first, so there are no words before it and the name is empty.
        assertEquals("", parse("$5 coffee").get(0).name);
        // The trailing 0 is not taken as a second amount, so the line gives a single row.
        assertEquals("5", parse("Ann: lunch 5 and 0").get(0).amount);
        assertEquals(1, parse("Ann: lunch 5 and 0").size());
        assertEquals("Ann", parse("Ann: lunch 5").get(0).name);
        // The full stop that ends the sentence is not part of 12.50.
        assertEquals("12.50", parse("Alice owes me 12.50.").get(0).amount);
    }

    /** Empty text, over-long lines, too many rows and over-long text are refused. */
    @Test public void parseRefusals() {
        // Whitespace and blank lines alone count as empty notes.
        refused("Paste some notes", () -> parse(" \n\n "));
        // A line of 506 characters is refused as too long.
        refused("Split long notes", () -> parse("Ann 5 " + "x".repeat(500)));
        // 101 rows are refused while 100 are accepted below, so 100 is an inclusive limit.
        refused("Use up to 100 suggested entries", () -> parse("Ann 1\n".repeat(101)));
        refused("Use up to 20,000 characters", () -> parse("a".repeat(20_001)));
        assertEquals(100, parse("Ann 1\n".repeat(100)).size());
    }

    /**
     * Takes the first suggested row of the line and sets its kind and its reviewed flag before it
     * is passed to apply.
     */
    static NotesImport.Row row(String line, LedgerCore.Kind kind) {
        var row = parse(line).get(0); row.kind = kind; row.reviewed = true; return row;
    }

    /** Same new names share one contact; payments need a method; existing names, duplicates and a second save are refused. */
    @Test public void applyRules() throws Exception {
        JSONObject empty = new AppDriver().start().a.ledger();
        // " sam  9 taxi" differs from "Sam" only in case and spacing, and both rows end up on one
        // new contact.
        var first = row("Sam 5 lunch", LedgerCore.Kind.sale); var second = row(" sam  9 taxi", LedgerCore.Kind.sale);
        JSONObject after = NotesImport.apply(empty, List.of(first, second), false);
        assertEquals(1, after.getJSONArray("contacts").length());
        assertEquals(2, after.getJSONArray("entries").length());
        // Passing the already saved row objects again is refused even with true as the last
        // argument, though true does let a possible duplicate through further down.
        refused("This import was already saved", () -> NotesImport.apply(after, List.of(first), true));
        // A row with a new name that matches an existing contact in any letter case is refused,
        // unless the row is tied to that contact by contactID.
        refused("A contact with this name already exists", () -> NotesImport.apply(after, List.of(row("SAM 3", LedgerCore.Kind.sale)), false));
        var pay = row("Ann paid 5", LedgerCore.Kind.received);
        // A received payment without a method is refused; once "Cash" is set, the method is stored
        // on the saved entry.
        refused("Choose the actual payment method", () -> NotesImport.apply(empty, List.of(pay), false));
        pay.method = "Cash"; assertEquals("Cash", NotesImport.apply(empty, List.of(pay), false).getJSONArray("entries").getJSONObject(0).getString("method"));
        // Tying the row to Sam's existing contact avoids the name clash, but the same amount and
        // note as a saved entry is then flagged as a possible duplicate.
        var again = row("Sam 5 lunch", LedgerCore.Kind.sale); again.contactID = after.getJSONArray("contacts").getJSONObject(0).getString("id");
        refused("A possible duplicate exists", () -> NotesImport.apply(after, List.of(again), false));
        // With the last argument true the duplicate is saved, giving three entries.
        assertEquals(3, NotesImport.apply(after, List.of(again), true).getJSONArray("entries").length());
        // A row with include set to false is left out, so a list with no included rows is refused.
        var excluded = row("Ann 5", LedgerCore.Kind.sale); excluded.include = false;
        refused("Select at least one entry", () -> NotesImport.apply(empty, List.of(excluded), false));
    }
}
