/*
 * Adds a PIN-or-password spinner and checks a password against the rule for the selected entry.
 */
package com.dradezo.android;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

final class CredentialChoice {
  static Spinner add(Context context, LinearLayout parent) {
    Spinner spinner = new Spinner(context);
    spinner.setContentDescription("PIN or extended password");
    spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[] {
      "PIN · 6–12 digits",
      "Extended password · 12–128 characters"
    }));
    parent.addView(spinner);
    return spinner;
  }

  /**
   * Position 0 must match the adapter's PIN entry: "123456" passes, "12345" fails. Any other
   * position needs 12–128 characters that are not all whitespace.
   */
  static boolean valid(Spinner spinner, String password) {
    return spinner.getSelectedItemPosition() == 0
      ? password.matches("[0-9]{6,12}")
      : password.length() >= 12 && password.length() <= 128 && !password.isBlank();
  }
}
