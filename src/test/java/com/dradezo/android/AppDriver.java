package com.dradezo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

    /** Presses the view labelled so (a button, a tappable row, an icon by its description). */
    AppDriver press(String label) {
        View v = find(label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View p) v = p;
        assertTrue("\"" + label + "\" is not pressable", v.performClick());
        settle();
        return this;
    }

    List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        for (View v : views()) if (v instanceof EditText e) out.add(e);
        return out;
    }

    /** Types into the field whose hint starts with the given text. */
    AppDriver type(String hint, String text) {
        for (EditText e : fields()) if (e.getHint() != null && e.getHint().toString().startsWith(hint)) { e.setText(text); return this; }
        throw new AssertionError("No field \"" + hint + "\" on screen:\n" + screen());
    }

    /** Presses a button of the top-most alert dialog. */
    AppDriver answer(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(which).performClick();
        settle();
        return this;
    }

    String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? String.join("\n", textsOf(d)) : "";
    }

    static List<String> textsOf(Dialog d) {
        List<View> all = new ArrayList<>(); collect(d.getWindow().getDecorView(), all);
        List<String> out = new ArrayList<>();
        for (View v : all) if (v instanceof TextView t) out.add(t.getText().toString());
        return out;
    }

    static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }
}
