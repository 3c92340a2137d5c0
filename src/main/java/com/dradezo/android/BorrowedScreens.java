/*
 * Screens for recording borrowed items: a filterable list, a detail view, and one form used both
 * to add a borrowing and to record its return. All three read the "borrowings" array from
 * activity.ledger() and rebuild the whole screen on every change. The form edits a JSONObject in
 * memory and redraws itself after each photo or date change. It writes back only when Save passes
 * validation and installLedger accepts the new ledger. Photos are stored inline as Base64 strings,
 * at most six per condition record.
 */
package com.dradezo.android;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BorrowedScreens {
  final FeatureScreens features;
  final MainActivity activity;
  /**
   * List filter kept across redraws: false shows items with no returnedOn, true shows returned
   * ones. The two filter buttons flip it and call list() again.
   */
  boolean returned = false;

  BorrowedScreens(FeatureScreens features) {
    this.features = features;
    this.activity = features.activity;
  }

  void list() {
    features.attempt(() -> {
      activity.navigation.root("borrowed", this::list);
      activity.page = "borrowed"; activity.current = null; activity.screen("Borrowed");
      LinearLayout card = activity.card(); activity.label(card, "Keep track of what you borrowed.", 24, Color.WHITE); features.info(card, "Who it came from, how it looked, and when it went back.");
      LinearLayout filters = new LinearLayout(activity); card.addView(filters); activity.button(filters, "With me", () -> { returned = false; list(); }); activity.button(filters, "Returned", () -> { returned = true; list(); });
      // A new borrowing gets a fresh id, empty text fields, borrowedOn set to now and an empty
      // photos array. It exists only in memory until Save.
      activity.button(activity.body, "+ Add borrowing", () -> features.attempt(() -> { form(WireModel.obj("id", WireModel.id(), "item", "", "lender", "", "borrowedOn", WireModel.now(), "condition", "", "photos", new JSONArray()), false); return null; }));
      EditText search = features.input(activity.body, "Find an item or lender", "");
      LinearLayout rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); activity.body.addView(rows);
      Runnable[] draw = new Runnable[1];
      draw[0] = () -> features.attempt(() -> {
        // Rows are rebuilt from the current ledger on every draw, not from a cached list.
        rows.removeAllViews(); JSONArray all = WireModel.array(activity.ledger(), "borrowings"); ArrayList<JSONObject> items = new ArrayList<>();
        // Sorted by borrowedOn descending, so the newest borrowing comes first. The query is
        // lower-cased with Locale.ROOT to match the lower-cased text it is searched in.
        for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i)); items.sort(Comparator.comparingDouble((JSONObject x) -> x.optDouble("borrowedOn")).reversed()); String query = search.getText().toString().toLowerCase(Locale.ROOT);
        for (JSONObject item : items) {
          // Skips rows whose returned state differs from the current filter, or whose joined item,
          // lender and condition text lacks the query. An empty search box matches every row.
          if (WireModel.has(item, "returnedOn") != returned || !(item.optString("item") + " " + item.optString("lender") + " " + item.optString("condition")).toLowerCase(Locale.ROOT).contains(query)) continue;
          LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(20, 20, 20, 20); rows.addView(row);
          activity.label(row, item.getString("item"), 22, Color.WHITE); features.info(row, "From " + item.getString("lender") + " · " + Documents.date(item.getDouble("borrowedOn")));
          // Only the first photo is decoded, as a size-100 thumbnail. The button passes the id, so
          // detail() looks the item up again in the ledger.
          JSONArray photos = WireModel.array(item, "photos"); if (photos.length() > 0) features.photo(row, Base64.getDecoder().decode(photos.getString(0)), 100); activity.button(row, "Open item", () -> detail(item.optString("id")));
        }
        return null;
      });
      // Every text change redraws the list against the full current query.
      search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int count, int after) {} public void onTextChanged(CharSequence value, int start, int before, int count) { draw[0].run(); } public void afterTextChanged(Editable value) {} });
      draw[0].run(); features.info(activity.body, "Condition photos stay with the item on this phone. They are your record, not proof of when or how a photo was taken.");
      return null;
    });
  }

  void detail(String id) {
    features.attempt(() -> {
      activity.navigation.show("borrowed:" + id, () -> detail(id), false);
      // The item is looked up by id in the ledger each time. A stale id stops here with "Item not
      // found".
      JSONObject item = WireModel.find(WireModel.array(activity.ledger(), "borrowings"), id); WireModel.require(item != null, "Item not found"); activity.page = "borrowed"; activity.screen(item.getString("item"));
      features.info(activity.body, "Borrowed from " + item.getString("lender")); features.info(activity.body, "Borrowed on " + Documents.date(item.getDouble("borrowedOn"))); activity.label(activity.body, "Condition when received", 22, Color.WHITE); features.info(activity.body, item.optString("condition").isBlank() ? "No condition notes recorded" : item.optString("condition")); showPhotos(WireModel.array(item, "photos"));
      // The return section appears only once returnedOn is set.
      if (WireModel.has(item, "returnedOn")) { activity.label(activity.body, "Condition on return", 22, Color.WHITE); features.info(activity.body, "Returned " + Documents.date(item.getDouble("returnedOn"))); features.info(activity.body, item.optString("returnCondition")); showPhotos(WireModel.array(item, "returnPhotos")); }
      // The form gets a copy, so edits abandoned with Cancel never reach the ledger's object.
      // Return mode serves both the first return and later reviews.
      activity.button(activity.body, WireModel.has(item, "returnedOn") ? "Review return photos" : "Mark returned", () -> features.attempt(() -> { form(WireModel.copy(item), true); return null; }));
      activity.button(activity.body, "Back to borrowed", this::list);
      return null;
    });
  }

  void showPhotos(JSONArray photos) throws Exception { for (int i = 0; i < photos.length(); i++) features.photo(activity.body, Base64.getDecoder().decode(photos.getString(i)), 220); }

  void form(JSONObject item, boolean isReturn) {
    features.attempt(() -> {
      // The key includes the id and the mode, so the add form and the return form for one item are
      // separate entries.
      activity.navigation.show("borrowed-form:" + item.optString("id") + ":" + isReturn, () -> form(item, isReturn), false);
      activity.page = "borrowed"; activity.screen(isReturn ? "Return review" : "Add borrowing");
      // Add mode uses condition, photos and borrowedOn; return mode uses returnCondition,
      // returnPhotos and returnedOn. A missing photo array or date is filled in before any widget
      // reads it, so a first return starts dated now.
      String conditionKey = isReturn ? "returnCondition" : "condition", photosKey = isReturn ? "returnPhotos" : "photos", dateKey = isReturn ? "returnedOn" : "borrowedOn"; if (!WireModel.has(item, photosKey)) item.put(photosKey, new JSONArray()); if (!WireModel.has(item, dateKey)) item.put(dateKey, WireModel.now());
      // The item and lender boxes exist only in add mode. In return mode they stay null and the
      // original photos are shown for comparison.
      EditText nameBox = null, lenderBox = null; if (isReturn) { features.info(activity.body, "Compare with the original condition before saving the return."); showPhotos(WireModel.array(item, "photos")); } else { nameBox = features.input(activity.body, "Item", item.getString("item")); lenderBox = features.input(activity.body, "Borrowed from", item.getString("lender")); }
      EditText conditionBox = features.input(activity.body, isReturn ? "Condition on return" : "Condition when received", item.optString(conditionKey)); EditText finalNameBox = nameBox, finalLenderBox = lenderBox;
      // Copies typed text into item before any action that redraws the form. form() rebuilds its
      // widgets from item, so unsaved typing would otherwise be lost. Item and lender are trimmed;
      // condition notes are kept as typed.
      Runnable[] capture = new Runnable[1]; capture[0] = () -> features.attempt(() -> { if (finalNameBox != null) item.put("item", finalNameBox.getText().toString().trim()).put("lender", finalLenderBox.getText().toString().trim()); item.put(conditionKey, conditionBox.getText().toString()); return null; });
      // Stored dates are seconds offset by 978307200 from Unix seconds, so adding it and
      // multiplying by 1000 gives epoch milliseconds; a stored 0 becomes 978307200000. The picked
      // day is set to local midnight (a return on the borrowing day keeps the borrowing time),
      // converted back with ExchangeCodec.swiftSeconds, and the form is redrawn. Future days are
      // blocked, and in return mode days before borrowedOn are blocked too.
      activity.button(activity.body, "Date · " + Documents.date(item.getDouble(dateKey)), () -> { capture[0].run(); Calendar current = Calendar.getInstance(); current.setTimeInMillis(Math.round((item.optDouble(dateKey) + 978307200d) * 1000.0)); DatePickerDialog picker = new DatePickerDialog(activity, (ignored, year, month, day) -> features.attempt(() -> { current.set(year, month, day, 0, 0, 0); double picked = ExchangeCodec.swiftSeconds(current.getTimeInMillis()); item.put(dateKey, isReturn ? Math.max(picked, item.getDouble("borrowedOn")) : picked); form(item, isReturn); return null; }), current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)); picker.getDatePicker().setMaxDate(System.currentTimeMillis()); if (isReturn) picker.getDatePicker().setMinDate(Math.round((item.optDouble("borrowedOn") + 978307200d) * 1000.0)); picker.show(); });
      // Each remove button keeps its own index. Removing changes the item's array and redraws, so
      // the indexes are rebuilt on the next render.
      JSONArray photos = item.getJSONArray(photosKey); for (int i = 0; i < photos.length(); i++) { features.photo(activity.body, Base64.getDecoder().decode(photos.getString(i)), 180); int index = i; activity.button(activity.body, "Remove this condition photo", () -> { capture[0].run(); photos.remove(index); form(item, isReturn); }); }
      // A selection that would take the total past six is rejected whole; for example, four stored
      // plus three chosen is refused. Otherwise each image goes through PhotoTools.clean with 1600
      // and PortableCrypto.b64, and the results are appended before redrawing.
      activity.button(activity.body, "Choose condition photos", () -> { capture[0].run(); features.choosePhotos(uris -> { if (uris.size() + photos.length() > 6) { activity.toast("Up to six photos per condition record"); return; } features.work("Preparing condition photos…", () -> { JSONArray encoded = new JSONArray(); for (Uri uri : uris) encoded.put(PortableCrypto.b64(PhotoTools.clean(activity, uri, 1600))); return encoded; }, encoded -> features.attempt(() -> { for (int i = 0; i < encoded.length(); i++) photos.put(encoded.get(i)); form(item, isReturn); return null; })); }); });
      // The camera opens only while fewer than six photos are stored. Each shot is appended and
      // the form redrawn.
      activity.button(activity.body, "Take condition photo", () -> { capture[0].run(); if (photos.length() >= 6) activity.toast("Up to six photos"); else features.camera(bytes -> { photos.put(PortableCrypto.b64(bytes)); form(item, isReturn); }); });
      // Checks run on the captured values: item and lender must be non-blank, notes must be at
      // most 1000 characters, and a return must not predate the borrowing. The entry with a
      // matching id, found by identity in the same array, is replaced; otherwise the item is
      // appended. The detail view and toast follow only when installLedger returns true.
      activity.button(activity.body, "Save", () -> features.attempt(() -> { capture[0].run(); WireModel.require(!item.getString("item").isBlank() && !item.getString("lender").isBlank(), "Enter an item and lender"); WireModel.require(item.optString(conditionKey).length() <= 1000, "Use 1,000 characters or fewer for condition notes"); WireModel.require(!isReturn || item.getDouble(dateKey) >= item.getDouble("borrowedOn"), "Return date must be on or after borrowing date"); JSONObject root = activity.ledger(); JSONArray items = WireModel.array(root, "borrowings"); JSONObject existing = WireModel.find(items, item.getString("id")); if (existing == null) items.put(item); else for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i) == existing) items.put(i, item); root.put("borrowings", items); if (activity.installLedger(root)) { detail(item.getString("id")); activity.toast(isReturn ? "Return saved" : "Borrowing saved"); } return null; }));
      // Cancel discards the form. Return edits were made on a copy, and a new item was never added
      // to the ledger.
      activity.button(activity.body, "Cancel", this::list);
      return null;
    });
  }
}
