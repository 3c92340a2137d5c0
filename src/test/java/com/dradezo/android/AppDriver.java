package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: presses labelled views, types into fields, waits for work. */
class AppDriver {
    ActivityController<MainActivity> controller;
    MainActivity a;

    AppDriver start() { return start(null); }

    AppDriver start(Intent intent) {
        com.dradezo.keystore.AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = controller.get();
        settle();
        return this;
    }

    /** Starts the app and adds a person by "+ Add person"; their dealings show. */
    static AppDriver withPerson(String name) {
        AppDriver d = new AppDriver().start();
        d.press("+ Add person").type("Name", name).answer(AlertDialog.BUTTON_POSITIVE);
        return d;
    }

    /** Rebuilds the activity from its saved files, as a new start of the app would. */
    AppDriver restart() {
        controller.pause().stop().destroy();
        return start();
    }

    /** Runs the main looper until no background work (progress dialog) is left. */
    void settle() {
        for (int quiet = 0, i = 0; i < 3000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            quiet = d instanceof ProgressDialog && d.isShowing() ? 0 : quiet + 1;
            if (quiet < 3) sleep(10);
        }
    }

    void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            sleep(20);
        }
        fail("Timed out waiting for " + what + "; screen: " + screen());
    }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    /** The roots a user sees, top-most first: showing dialogs, then the activity. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    List<View> views() { List<View> out = new ArrayList<>(); for (View r : roots()) collect(r, out); return out; }

    static String label(View v) {
        if (v instanceof EditText) return "";
        if (v instanceof TextView t) return t.getText().toString();
        return v.getContentDescription() == null ? "" : v.getContentDescription().toString();
    }

    /** All the text on the top-most root (a dialog when one shows), then the rest. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (View v : views()) if (v instanceof TextView t) out.append(t instanceof EditText ? "[" + t.getText() + "]" : t.getText()).append('\n');
        return out.toString();
    }

    boolean shows(String text) { return screen().contains(text); }

    View find(String label) {
        for (View v : views()) if (label.equals(label(v)) || label.equals(String.valueOf(v.getContentDescription()))) return v;
        for (View v : views()) if (label(v).startsWith(label) || String.valueOf(v.getContentDescription()).startsWith(label)) return v;
        throw new AssertionError("No \"" + label + "\" on screen:\n" + screen());
    }

    /** Presses the view labelled so (a button, a tappable row, an icon by its description, a check box). */
    AppDriver press(String label) { return press(find(label)); }

    /** Presses the view, or the nearest group around it that takes presses; a check box toggles. */
    AppDriver press(View view) {
        View v = view;
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && v.getParent() instanceof View p) v = p;
        boolean checked = v instanceof CompoundButton box && box.isChecked();
        assertTrue("\"" + label(view) + "\" is not pressable", v.performClick() || v instanceof CompoundButton box && box.isChecked() != checked);
        settle();
        return this;
    }

    List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        for (View v : views()) if (v instanceof EditText e) out.add(e);
        return out;
    }

    /** The field whose hint starts with the given text. */
    EditText field(String hint) {
        for (EditText e : fields()) if (e.getHint() != null && e.getHint().toString().startsWith(hint)) return e;
        throw new AssertionError("No field \"" + hint + "\" on screen:\n" + screen());
    }

    /** Types into the field whose hint starts with the given text. */
    AppDriver type(String hint, String text) { field(hint).setText(text); return this; }

    /** The top-most showing dialog of this kind (the latest one shown may be a dismissed progress dialog), or null. */
    <T extends Dialog> T showing(Class<T> kind) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (kind.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return kind.cast(dialogs.get(i));
        return null;
    }

    /** Presses a button of the top-most alert dialog. */
    AppDriver answer(int which) {
        AlertDialog d = showing(AlertDialog.class);
        assertNotNull("No dialog on screen:\n" + screen(), d);
        d.getButton(which).performClick();
        settle();
        return this;
    }

    /** Presses the item so labelled in the top-most list dialog (a choice such as "Open camera"). */
    AppDriver pressItem(String item) {
        ListView list = showing(AlertDialog.class).getListView();
        for (int i = 0; i < list.getCount(); i++) if (item.equals(String.valueOf(list.getItemAtPosition(i)))) { list.performItemClick(null, i, i); settle(); return this; }
        throw new AssertionError("No item \"" + item + "\" in the list:\n" + screen());
    }

    /** Picks a day in the date picker on top and confirms it. */
    AppDriver pickDay(LocalDate day) {
        showing(DatePickerDialog.class).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        return answer(AlertDialog.BUTTON_POSITIVE);
    }

    String dialogMessage() {
        Dialog d = showing(Dialog.class);
        return d != null ? String.join("\n", textsOf(d)) : "";
    }

    static List<String> textsOf(Dialog d) {
        List<View> all = new ArrayList<>(); collect(d.getWindow().getDecorView(), all);
        List<String> out = new ArrayList<>();
        for (View v : all) if (v instanceof TextView t) out.add(t.getText().toString());
        return out;
    }

    static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

    /** The Uri of the file the last "Share …" chooser handed to another app. */
    Uri shared() {
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    /** A shared or chosen file's text, read as another app would. */
    String read(Uri uri) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The text on the clipboard (what the last "Copy …" put there). */
    String clipboard() { return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }

    /** The saved state, files/ledger.json as written. */
    JSONObject stored() throws Exception {
        return new JSONObject(new String(new AtomicFile(new File(a.getFilesDir(), "ledger.json")).readFully(), StandardCharsets.UTF_8));
    }

    /** A picture a user might pick: a small red PNG or JPEG (by the name's ending) in the app's cache, as a file Uri. */
    Uri picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.RED);
        File file = new File(a.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out); }
        return Uri.fromFile(file);
    }

    /** Answers the system picker the app started last, as it would: the chosen Uris come back for the request's code. */
    AppDriver picked(String action, Uri... uris) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        Intent data = new Intent();
        if (uris.length == 1) data.setData(uris[0]); else {
            ClipData clip = ClipData.newRawUri("photos", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        a.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
        settle();
        return this;
    }

    /** Text shared into the app from another, as ACTION_SEND delivers it. */
    static Intent sharedText(String text) { return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text); }
}
