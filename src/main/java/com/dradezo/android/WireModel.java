package com.dradezo.android;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validation, link encoding and merging of DradeZo interchange records.
 */
public final class WireModel {
  /**
   * Currency codes accepted anywhere; both ledger and tab treat a missing code as AUD before
   * testing membership.
   */
  public static final Set<String> CURRENCIES = Set.of("AUD","USD","NZD","GBP","EUR","CAD","SGD");
  /**
   * The fields that make up an entry's value. sameValues compares only these and correct snapshots
   * only these, so id, contactID, changes and revisionID never count as a change of value.
   */
  public static final String[] VALUE_KEYS =
      { "date", "kind", "cents", "note", "method", "isVoided" };

  /**
   * Upper-cased so that new ids compare equal to ids that have passed through uuid, which also
   * upper-cases.
   */
  public static String id() { return UUID.randomUUID().toString().toUpperCase(Locale.ROOT); }
  /**
   * Every time field in these records is checked only as a finite number, so this value must stay
   * a plain double.
   */
  public static double now() { return ExchangeCodec.swiftSeconds(System.currentTimeMillis()); }

  /**
   * Builds an object from alternating name/value pairs and skips any pair whose value is null,
   * leaving that field absent. Names must be Strings and the arguments must come in pairs, or a
   * ClassCastException or ArrayIndexOutOfBoundsException follows.
   */
  public static JSONObject obj(Object... args) throws JSONException {
    JSONObject value = new JSONObject();
    for (int i = 0; i < args.length; i += 2) if (args[i + 1] != null)
        value.put((String) args[i], args[i + 1]);
    return value;
  }
  /**
   * Serialises and reparses, so nested objects and arrays share nothing with the source; the merge
   * code relies on this to edit a copy without touching the caller's ledger.
   */
  public static JSONObject copy(JSONObject value) throws JSONException {
    return new JSONObject(value.toString());
  }
  /**
   * A missing or non-array field gives a fresh empty array that is not attached to the object,
   * which is why approve puts approvedUpdates back explicitly.
   */
  public static JSONArray array(JSONObject object, String name) {
    JSONArray value = object.optJSONArray(name);
    return value == null ? new JSONArray() : value;
  }
  /**
   * An explicit JSON null counts the same as an absent key.
   */
  public static boolean has(JSONObject object, String name) {
    return object.has(name) && !object.isNull(name);
  }
  public static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  /**
   * Accepts the 8-4-4-4-12 hex form in either case and returns it upper-cased; a missing key fails
   * in getString with JSONException rather than IllegalArgumentException.
   */
  public static String uuid(JSONObject object, String name) throws JSONException {
    String value = object.getString(name);
    require(value.matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"), "Invalid identifier");
    return value.toUpperCase(Locale.ROOT);
  }

  /**
   * Walks objects and arrays at any depth and rewrites every identifier-named field to its
   * upper-case form, so later equals comparisons between ids from different devices match. One
   * malformed id aborts the whole walk.
   */
  public static void normalizeIDs(Object value) throws JSONException {
    if (value instanceof JSONObject object) {
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String name = keys.next();
        // An id-named key that holds JSON null falls through to the recursive call, which ignores
        // anything that is not a container.
        if (Set.of("id", "contactID", "profileID", "invitedProfileID",
            "recipientID", "revisionID").contains(name) && has(object, name))
          object.put(name, uuid(object, name));
        else normalizeIDs(object.opt(name));
      }
    } else if (value instanceof JSONArray array) {
      for (int i = 0; i < array.length(); i++) normalizeIDs(array.get(i));
    }
  }

  /**
   * Accepts only a JSON number with a whole value that fits in a long: 1250 and 1250.0 both return
   * 1250, 12.5 fails longValueExact and is reported as not whole cents, and the string "1250"
   * fails the Number check.
   */
  static long integer(JSONObject object, String name) throws JSONException {
    Object value = object.get(name);
    require(value instanceof Number, "Expected integer");
    BigDecimal decimal = new BigDecimal(value.toString());
    try { return decimal.longValueExact(); }
    catch (ArithmeticException ignored) { throw new IllegalArgumentException("Expected whole cents"); }
  }

  /**
   * Rejects non-numbers, NaN and infinities; the message reads "Invalid date" whatever the field
   * is.
   */
  static void finite(JSONObject object, String name) throws JSONException {
    Object value = object.get(name);
    require(value instanceof Number && Double.isFinite(object.getDouble(name)),
        "Invalid date");
  }

  /**
   * Each chat username needs a unique id, a non-blank service of up to 80 characters and a
   * non-blank username of up to 240; a missing list counts as empty.
   */
  public static void usernames(JSONObject container) throws JSONException {
    JSONArray usernames = array(container, "usernames");
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < usernames.length(); i++) {
      JSONObject username = usernames.getJSONObject(i);
      require(seen.add(uuid(username, "id")), "Duplicate username");
      require(!username.getString("service").isBlank() && username.getString("service").length() <= 80
              && !username.getString("username").isBlank() && username.getString("username").length() <= 240,
          "Invalid chat username");
    }
  }

  public static void profile(JSONObject value) throws JSONException {
    // The owner's private fields may never travel inside a shared profile; any one of them rejects
    // the whole profile.
    for (String secret : List.of("identityPrivateKey", "apkProBinding", "apkProLicense")) require(!has(value, secret), "A shared profile cannot contain private owner data");
    long version = integer(value, "version");
    require(version >= 1 && version <= 3, "Unsupported profile version");
    uuid(value, "id");
    require(!value.getString("name").isBlank() && value.getString("name").length() <= 80,
        "Enter a profile name up to 80 characters");
    require(value.optString("phone", "").length() <= 80, "Invalid phone number");
    usernames(value);
    // photoID must be exactly 32 hex characters.
    if (has(value, "photoID")) require(value.getString("photoID").matches("[a-fA-F0-9]{32}"), "Invalid photo identity");
    // The limit applies to the decoded bytes, not the Base64 text; text that is not valid Base64
    // makes the decoder throw IllegalArgumentException.
    if (has(value, "thumbnail"))
      require(Base64.getDecoder().decode(value.getString("thumbnail")).length <= 1_100,
          "Profile preview too large");
    // A portrait is allowed only from version 2, only together with a photoID, and only up to
    // 150,000 decoded bytes; connect reads that photoID whenever a portrait is present.
    if (has(value, "portrait"))
      require(version >= 2 && has(value, "photoID")
              && Base64.getDecoder().decode(value.getString("portrait")).length <= 150_000,
          "Portrait too large");
    // The signature check runs after the structural checks, and any failure is reported with the
    // single message below, keeping the cause attached.
    try { ProfileIdentity.validate(value); }
    catch (Exception exception) {
      throw new IllegalArgumentException("Profile signature could not be verified. Ask for a fresh profile code.", exception);
    }
  }

  public static LedgerCore.Kind kind(JSONObject item) throws JSONException {
    // An unknown kind name makes valueOf throw IllegalArgumentException.
    return LedgerCore.Kind.valueOf(item.getString("kind"));
  }

  /**
   * Checks one entry. With nested true the entry is a history snapshot: it must carry correctedAt
   * and its own history is not examined.
   */
  public static void row(JSONObject item, boolean nested) throws JSONException {
    uuid(item, "id"); finite(item, "date");
    long cents = integer(item, "cents");
    // Amounts are always positive, from 1 to 999,999,999 cents; direction comes from the kind,
    // never from the sign.
    require(cents > 0 && cents <= LedgerCore.LIMIT, "Invalid amount");
    require(item.getString("note").length() <= 240, "Note too long");
    LedgerCore.Kind entryKind = kind(item);
    // A method must be present exactly when the kind is a payment, and then it must be one of the
    // three listed names.
    require(entryKind.payment() == has(item, "method"), "Invalid payment method");
    if (entryKind.payment())
      require(Set.of("Cash", "Bank", "PayID").contains(item.getString("method")),
          "Invalid payment method");
    if (has(item, "isVoided"))
      require(item.get("isVoided") instanceof Boolean, "Invalid removed flag");
    if (nested) { finite(item, "correctedAt"); return; }
    JSONArray history = array(item, "changes");
    // At most 50 earlier versions, and revisionID must exist exactly when there is history; for
    // example, an entry with two changes and no revisionID is rejected.
    require(history.length() <= 50 && has(item, "revisionID") == (history.length() > 0),
        "Invalid correction history");
    // Snapshot ids must be distinct and must differ from the current version id, so the chain can
    // never loop back to the present state.
    String revision = version(item);
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < history.length(); i++) {
      JSONObject older = history.getJSONObject(i);
      row(older, true);
      require(seen.add(uuid(older, "id")) && !uuid(older, "id").equals(revision),
          "Invalid revision chain");
    }
  }

  public static String version(JSONObject item) throws JSONException {
    // An entry that has never been corrected is versioned by its own id; correct gives each later
    // version a fresh revisionID.
    return uuid(item, has(item, "revisionID") ? "revisionID" : "id");
  }

  /**
   * Signed effect on a balance: a voided entry adds 0; otherwise cents times the kind's sign, so
   * 2500 cents with sign -1 gives -2500.
   */
  public static long delta(JSONObject entry) throws JSONException {
    if (entry.optBoolean("isVoided")) return 0;
    return integer(entry, "cents") * kind(entry).sign;
  }

  /**
   * Sums the deltas of one contact's entries dated at or before asOf, comparing contactID without
   * regard to case; addExact throws ArithmeticException instead of wrapping on overflow.
   */
  public static long balance(JSONObject ledger, String contactID, double asOf) throws JSONException {
    JSONArray entries = array(ledger, "entries");
    long total = 0;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      if (uuid(entry, "contactID").equalsIgnoreCase(contactID) && entry.getDouble("date") <= asOf)
        total = Math.addExact(total, delta(entry));
    }
    return total;
  }

  public static JSONObject blank() throws JSONException {
    // A new empty ledger with a fresh owner id, a blank owner name and the same defaults the
    // ledger check assumes for missing settings.
    return obj("contacts", new JSONArray(), "entries", new JSONArray(),
        "borrowings", new JSONArray(), "ownerProfile", obj("id", id(), "name", ""),
        "approvedUpdates", new JSONArray(), "archiveAfterMonths", 6,
        "currencyCode", "AUD", "reminderDefault", "off",
        "reminderHour", 9, "reminderMinute", 0, "reminderAnchor", now());
  }

  /**
   * Full check of a stored ledger, run again after every merge and revert. Each setting is read
   * with the same default used when it is missing, so an absent setting is valid.
   */
  public static void ledger(JSONObject document) throws JSONException {
    try { RelayBills.validateRecords(document); }
    catch (Exception exception) { throw new IllegalArgumentException("Shared bill history is invalid", exception); }
    require(CURRENCIES.contains(document.optString("currencyCode", "AUD")), "Unsupported currency");
    require(Set.of(0, 3, 6, 12, 24).contains(document.optInt("archiveAfterMonths", 6)), "Invalid archive setting");
    require(Set.of("off", "daily", "weekly", "monthly").contains(document.optString("reminderDefault", "off")), "Invalid reminder");
    require(document.optInt("reminderHour", 9) >= 0 && document.optInt("reminderHour", 9) < 24
            && document.optInt("reminderMinute", 0) >= 0 && document.optInt("reminderMinute", 0) < 60,
        "Invalid reminder time");
    require(Set.of(0, 7, 14, 30).contains(document.optInt("backupReminderDays", 0)), "Invalid backup reminder");
    JSONObject owner = document.getJSONObject("ownerProfile");
    uuid(owner, "id");
    try { ProfileIdentity.validateOwner(owner); }
    catch (Exception exception) { throw new IllegalArgumentException("Owner identity keys are incomplete or do not match", exception); }
    // The owner name may be blank, as blank creates it, but may not exceed 80 characters.
    require(owner.getString("name").length() <= 80, "Invalid owner");
    usernames(owner);
    require(owner.optString("phone", "").length() <= 80, "Invalid owner phone");
    for (String key : List.of("reminderAnchor", "lastBackupAt", "backupReminderAnchor"))
      if (has(document, key)) finite(document, key);
    JSONArray contacts = document.getJSONArray("contacts");
    JSONArray entries = document.getJSONArray("entries");
    require(contacts.length() <= 100_000 && entries.length() <= 100_000, "Too many records");
    Set<String> people = new HashSet<>();
    Set<String> rows = new HashSet<>();
    // Contacts are checked first so that the people set is complete before entries and approvals
    // are matched against it.
    for (int i = 0; i < contacts.length(); i++) {
      JSONObject contact = contacts.getJSONObject(i);
      require(people.add(uuid(contact, "id")), "Duplicate contact");
      require(!contact.getString("name").isBlank() && contact.getString("name").length() <= 80,
          "Invalid contact name");
      if (has(contact, "profileID")) uuid(contact, "profileID");
      if (has(contact, "invitedProfileID")) uuid(contact, "invitedProfileID");
      for (String key : List.of("archivedAt", "archiveSnoozedAt")) if (has(contact, key)) finite(contact, key);
      if (has(contact, "reminderCadence"))
        require(Set.of("off", "daily", "weekly", "monthly").contains(contact.getString("reminderCadence")), "Invalid person reminder");
      usernames(contact);
    }
    for (int i = 0; i < entries.length(); i++) {
      JSONObject item = entries.getJSONObject(i);
      row(item, false);
      // Every entry needs an id unique in the ledger and a contactID naming an existing contact.
      require(rows.add(uuid(item, "id")) && people.contains(uuid(item, "contactID")),
          "Unscoped or duplicate entry");
    }
    JSONArray approvals = array(document, "approvedUpdates");
    Set<String> approvalIDs = new HashSet<>();
    // Each approval record needs a unique id, an existing contact and an approvedAt time; its
    // before and after snapshots may hold only that contact's entries, with no id repeated within
    // one snapshot.
    for (int i = 0; i < approvals.length(); i++) {
      JSONObject approval = approvals.getJSONObject(i);
      String contactID = uuid(approval, "contactID");
      require(approvalIDs.add(uuid(approval, "id")) && people.contains(contactID), "Invalid approval history");
      finite(approval, "approvedAt");
      if (has(approval, "revertedAt")) finite(approval, "revertedAt");
      require(approval.getString("senderName").length() <= 80, "Invalid approval sender");
      for (String side : List.of("before", "after")) {
        JSONArray snapshot = approval.getJSONArray(side);
        Set<String> snapshotIDs = new HashSet<>();
        for (int j = 0; j < snapshot.length(); j++) {
          JSONObject item = snapshot.getJSONObject(j);
          row(item, false);
          // contactID here was upper-cased by uuid, so this equals comparison ignores case.
          require(snapshotIDs.add(uuid(item, "id")) && uuid(item, "contactID").equals(contactID),
              "Approval contains another contact\u2019s entry");
        }
      }
    }
    // Borrowed items need a unique id, a non-blank item and lender and a borrowedOn time, with at
    // most six photos in each list and each photo at most 2,000,000 decoded bytes.
    JSONArray items = array(document, "borrowings");
    Set<String> borrowings = new HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      require(borrowings.add(uuid(item, "id")), "Duplicate item");
      require(!item.getString("item").isBlank() && !item.getString("lender").isBlank(),
          "Missing item details");
      finite(item, "borrowedOn");
      require(array(item, "photos").length() <= 6 && array(item, "returnPhotos").length() <= 6,
          "Too many condition photos");
      for (String images : List.of("photos", "returnPhotos")) {
        JSONArray photos = array(item, images);
        for (int j = 0; j < photos.length(); j++)
          require(Base64.getDecoder().decode(photos.getString(j)).length <= 2_000_000,
              "Condition photo too large");
      }
    }
  }

  public static void tab(JSONObject value) throws JSONException {
    long version = integer(value, "version");
    require(version >= 1 && version <= 3, "Unsupported tab version");
    String currency = value.optString("currencyCode", "AUD");
    // A currency other than AUD needs version 3: version 2 with USD is rejected, while version 2
    // with no code, read as AUD, passes.
    require(CURRENCIES.contains(currency) && (currency.equals("AUD") || version == 3),
        "Unsupported currency version");
    uuid(value, "id"); profile(value.getJSONObject("sender"));
    // A tab may not be addressed to its own sender.
    require(!uuid(value, "recipientID").equals(uuid(value.getJSONObject("sender"), "id")),
        "Invalid recipient");
    require(value.getString("recipientName").length() <= 80, "Invalid recipient name");
    finite(value, "asOf");
    JSONArray entries = value.getJSONArray("entries");
    require(entries.length() <= 60, "This update exceeds 60 entries; use a statement");
    Set<String> rows = new HashSet<>();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject item = entries.getJSONObject(i);
      row(item, false);
      // Entry ids must be unique and no entry may be dated after the tab's asOf time.
      require(rows.add(uuid(item, "id")) && item.getDouble("date") <= value.getDouble("asOf"),
          "Duplicate or future entry");
      // Version 1 tabs may not carry voided entries or correction history.
      require(version >= 2 || (!item.optBoolean("isVoided") && array(item, "changes").length() == 0),
          "Corrections require a newer format");
    }
  }

  /**
   * Turns a scanned link into an object holding the host as kind and the checked payload as value.
   */
  public static JSONObject decode(String scanned, int limit) throws Exception {
    String value = scanned.trim();
    // The size check on the raw text allows 1024 bytes beyond limit for the scheme, host and URL
    // encoding; limit itself is passed on to ExchangeCodec.decode.
    require(value.getBytes(StandardCharsets.UTF_8).length <= limit + 1024, "Update too large");
    URI uri = new URI(value);
    // The scheme matches in any case, but the host must be one of the lower-case names exactly.
    require("dradezo".equalsIgnoreCase(uri.getScheme())
        && Set.of("profile", "tab", "invite").contains(uri.getHost()), "Not an DradeZo code");
    String query = uri.getRawQuery();
    // The query must be exactly one data parameter; a second parameter is rejected. The raw query
    // is used so URL escapes are undone only once, by URLDecoder.
    require(query != null && query.startsWith("data=") && !query.substring(5).contains("&"),
        "Invalid update payload");
    String encoded = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
    JSONObject data = new JSONObject(ExchangeCodec.decode(encoded, limit));
    // Identifiers are upper-cased before validation, so every id comparison below sees a single
    // form.
    normalizeIDs(data);
    switch (uri.getHost()) {
      case "profile" -> profile(data);
      case "tab" -> tab(data);
      case "invite" -> {
        require(data.getInt("version") == 1, "Unsupported invitation");
        uuid(data, "id");
        JSONObject invitedProfile = data.getJSONObject("profile");
        JSONObject invitedTab = data.getJSONObject("tab");
        // Unlike a shared profile, an invitation may not carry even the public identity key.
        for (String secret : List.of("identityPrivateKey", "identityPublicKey",
            "apkProBinding", "apkProLicense"))
          require(!has(invitedProfile, secret), "An invitation cannot supply your private identity or licence");
        require(!invitedProfile.getString("name").isBlank() && invitedProfile.getString("name").length() <= 80
            && invitedProfile.optString("phone", "").length() <= 80, "Invalid invitation profile");
        usernames(invitedProfile);
        if (has(invitedProfile, "photo"))
          require(Base64.getDecoder().decode(invitedProfile.getString("photo")).length <= 1_100,
              "Invitation photo too large");
        tab(invitedTab);
        // The invitation id, the invited profile's id and the tab's recipientID must all be the
        // same identifier.
        require(uuid(data, "id").equals(uuid(invitedProfile, "id"))
            && uuid(invitedProfile, "id").equals(uuid(invitedTab, "recipientID")),
            "Invalid invitation");
      }
    }
    return obj("kind", uri.getHost(), "value", data);
  }

  public static String link(String kind, JSONObject value, int limit) throws Exception {
    // limit is checked against the finished link, so it covers the scheme and host as well as the
    // payload.
    String result = "dradezo://" + kind + "?data=" + ExchangeCodec.encode(value.toString());
    require(result.length() <= limit, "Too large for a QR/link. Share the update file instead.");
    return result;
  }

  /**
   * Linear search by id, ignoring case; every item scanned must hold a valid id or uuid throws.
   * Returns the live element, not a copy, so callers can then replace it by identity.
   */
  public static JSONObject find(JSONArray items, String id) throws JSONException {
    for (int i = 0; i < items.length(); i++)
      if (uuid(items.getJSONObject(i), "id").equalsIgnoreCase(id)) return items.getJSONObject(i);
    return null;
  }

  /**
   * Deep equality where JSON null and an absent key are the same. Objects are compared over the
   * union of their keys, arrays in order, and numbers by value, so 5 equals 5.0.
   */
  public static boolean same(Object left, Object right) {
    if (left == JSONObject.NULL) left = null;
    if (right == JSONObject.NULL) right = null;
    if (left == null || right == null) return left == right;
    if (left instanceof JSONObject leftObject && right instanceof JSONObject rightObject) {
      Set<String> keys = new HashSet<>(); leftObject.keys().forEachRemaining(keys::add); rightObject.keys().forEachRemaining(keys::add);
      for (String key : keys) if (!same(leftObject.opt(key), rightObject.opt(key))) return false;
      return true;
    }
    if (left instanceof JSONArray leftArray && right instanceof JSONArray rightArray) {
      if (leftArray.length() != rightArray.length()) return false;
      for (int i = 0; i < leftArray.length(); i++) if (!same(leftArray.opt(i), rightArray.opt(i))) return false;
      return true;
    }
    if (left instanceof Number && right instanceof Number)
      return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
    // Any other pair falls back to equals, so the string "true" differs from the boolean true.
    return left.equals(right);
  }

  public static boolean sameValues(JSONObject left, JSONObject right) {
    for (String key : VALUE_KEYS) if (!same(left.opt(key), right.opt(key))) return false;
    return true;
  }

  /**
   * True when candidate is an earlier version of current: current's history is strictly longer,
   * starts with all of candidate's history, and its next snapshot carries candidate's version id
   * and values. For example, a candidate with 1 change matches a current with 3 when changes[0]
   * agree and current's changes[1] has the candidate's revisionID and values.
   */
  public static boolean descends(JSONObject current, JSONObject candidate) throws JSONException {
    JSONArray currentHistory = array(current, "changes"), candidateHistory = array(candidate, "changes");
    if (currentHistory.length() <= candidateHistory.length()) return false;
    for (int i = 0; i < candidateHistory.length(); i++)
      if (!same(currentHistory.get(i), candidateHistory.get(i))) return false;
    JSONObject prior = currentHistory.getJSONObject(candidateHistory.length());
    return uuid(prior, "id").equals(version(candidate)) && sameValues(prior, candidate);
  }

  /**
   * Makes a new version of current that holds replacement's values. The id and any contact must
   * match, and an unchanged value returns a plain copy with no new history.
   */
  public static JSONObject correct(JSONObject current, JSONObject replacement) throws JSONException {
    require(uuid(current, "id").equals(uuid(replacement, "id")), "Entry changed");
    if (has(current, "contactID"))
      require(uuid(current, "contactID").equals(uuid(replacement, "contactID")), "Wrong contact");
    if (sameValues(current, replacement)) return copy(current);
    // History is copied so current's own array is not changed.
    JSONArray history = new JSONArray(array(current, "changes").toString());
    // The check runs before appending, so the new history has at most 50 items, matching the limit
    // in row.
    require(history.length() < 50, "Correction history is full");
    // Snapshot of the outgoing version with its version id, correction time and value fields;
    // descends later looks for exactly this record.
    JSONObject previous = obj("id", version(current), "correctedAt", now());
    for (String key : VALUE_KEYS) if (has(current, key)) previous.put(key, current.get(key));
    history.put(previous);
    JSONObject result = copy(replacement);
    // Each correction gets a fresh revisionID, and the result is checked as a full entry, which
    // also re-tests the revision chain.
    result.put("changes", history).put("revisionID", id());
    row(result, false);
    return result;
  }

  /**
   * Moves an entry from the sender's side to the recipient's by flipping the kind on the entry and
   * on every history snapshot, and optionally assigns it to a local contact. Works on a copy, so
   * the source is never changed.
   */
  public static JSONObject mirror(JSONObject item, String contactID) throws JSONException {
    JSONObject result = copy(item);
    result.put("kind", kind(result).opposite().name());
    if (contactID != null) result.put("contactID", contactID);
    JSONArray history = array(result, "changes");
    for (int i = 0; i < history.length(); i++) {
      JSONObject old = history.getJSONObject(i);
      old.put("kind", kind(old).opposite().name());
    }
    return result;
  }

  public static JSONObject connect(JSONObject ledger, JSONObject sender, String targetID)
      throws JSONException {
    return connect(ledger, sender, targetID, false);
  }

  /**
   * Finds or creates the local contact for a sender's profile and copies the shareable profile
   * data onto it, changing the ledger's contacts array in place. A contact matches by profileID,
   * or by invitedProfileID when it has no profileID yet; if several match, the last one in the
   * array wins.
   */
  public static JSONObject connect(
      JSONObject ledger, JSONObject sender, String targetID, boolean confirmedIdentityChange
  ) throws JSONException {
    profile(sender);
    require(!uuid(sender, "id").equals(uuid(ledger.getJSONObject("ownerProfile"), "id")),
        "That is your own profile");
    JSONArray contacts = ledger.getJSONArray("contacts");
    JSONObject destination = null;
    for (int i = 0; i < contacts.length(); i++) {
      JSONObject contact = contacts.getJSONObject(i);
      if (sender.getString("id").equalsIgnoreCase(contact.optString("profileID"))
          || (!has(contact, "profileID")
              && sender.getString("id").equalsIgnoreCase(contact.optString("invitedProfileID"))))
        destination = contact;
    }
    // With no match, targetID picks an existing contact to link; it must exist and must not
    // already be linked to a profile.
    if (destination == null && targetID != null) {
      destination = find(contacts, targetID);
      require(destination != null && !has(destination, "profileID"),
          "Contact is already connected");
    }
    // Once a contact holds an identity key, an unsigned profile cannot replace it, and a different
    // key is accepted only with confirmedIdentityChange.
    if (destination != null && has(destination, "identityKey")) {
      require(has(sender, "identityKey"),
          "This person previously shared a signed profile. Ask for an updated signed profile; an older unsigned code cannot replace it.");
      require(!ProfileIdentity.changed(destination, sender) || confirmedIdentityChange,
          "This person\u2019s identity key changed. Review their profile, compare the new safety code, then reconnect before applying dealings.");
    }
    // No match and no target: a new contact with a fresh local id, named after the sender.
    if (destination == null) { destination = obj("id", id(), "name", sender.getString("name")); contacts.put(destination); }
    if (has(sender, "identityKey")) {
      // A changed key is flagged and the stored verified key dropped, so the contact must be
      // verified again.
      if (ProfileIdentity.changed(destination, sender)) {
        destination.put("identityChanged", true);
        destination.remove("verifiedIdentityKey");
      }
      destination.put("identityKey", sender.getString("identityKey"));
    }
    // Storing profileID means later updates from this sender match directly on the first test
    // above.
    destination.put("profileID", sender.getString("id")).put("profileName", sender.getString("name"));
    for (String key : List.of("phone", "usernames")) if (has(sender, key)) destination.put(key, sender.get(key));
    // A portrait always replaces the stored photo and is marked high resolution.
    if (has(sender, "portrait")) {
      destination.put("profilePhoto", sender.getString("portrait"))
          .put("profilePhotoID", sender.getString("photoID"))
          .put("profilePhotoIsHighResolution", true);
    } else if (has(sender, "thumbnail")) {
      // Keep a stored high-resolution photo unless the thumbnail is for a different photo.
      if (!destination.optBoolean("profilePhotoIsHighResolution")
          || (has(sender, "photoID") && !sender.optString("photoID")
              .equals(destination.optString("profilePhotoID")))) {
        destination.put("profilePhoto", sender.getString("thumbnail"))
            .put("profilePhotoIsHighResolution", false);
        if (has(sender, "photoID")) destination.put("profilePhotoID", sender.getString("photoID"));
        else destination.remove("profilePhotoID");
      }
    } else { destination.remove("profilePhoto"); destination.remove("profilePhotoID");
             destination.put("profilePhotoIsHighResolution", false); }
    return destination;
  }

  /**
   * Dry run of applying a tab: returns a merged and fully checked copy and never changes the given
   * ledger. An unknown sender becomes a new contact.
   */
  public static JSONObject preview(JSONObject ledger, JSONObject update) throws JSONException {
    tab(update);
    require(update.optString("currencyCode", "AUD").equals(ledger.optString("currencyCode", "AUD")),
        "This update uses another currency");
    require(uuid(update, "recipientID").equals(uuid(ledger.getJSONObject("ownerProfile"), "id")),
        "This update is addressed to a different profile");
    JSONObject result = copy(ledger);
    JSONObject sender = connect(result, update.getJSONObject("sender"), null);
    JSONArray existing = result.getJSONArray("entries"), incoming = update.getJSONArray("entries");
    for (int i = 0; i < incoming.length(); i++) {
      // Each incoming entry is flipped to this side and assigned to the sender's local contact id.
      JSONObject remote = mirror(incoming.getJSONObject(i), sender.getString("id"));
      JSONObject current = find(existing, remote.getString("id"));
      // Unknown ids are simply appended.
      if (current == null) existing.put(remote);
      else {
        require(uuid(current, "contactID").equals(uuid(remote, "contactID")),
            "Entry belongs to another contact");
        // A known entry that is identical, or an older version of ours, is ignored; a newer
        // version replaces ours; anything else means both sides edited it and the whole update is
        // rejected. For example, ours with 2 changes and theirs with 3 starting with ours is
        // replaced.
        if (!same(current, remote) && !descends(current, remote)) {
          if (!descends(remote, current))
            throw new IllegalArgumentException("Conflicting edits: review this entry before approving");
          // Replaced by identity, since find returned the live object inside existing.
          for (int j = 0; j < existing.length(); j++)
            if (existing.getJSONObject(j) == current) existing.put(j, remote);
        }
      }
    }
    ledger(result);
    return result;
  }

  /**
   * Applies a tab and adds an approval record holding the sender contact's entries before and
   * after the merge; revert compares the ledger against these snapshots. The second connect call
   * finds the contact that preview linked by profileID.
   */
  public static org.json.JSONObject approve(org.json.JSONObject ledger, org.json.JSONObject update) throws org.json.JSONException {
      org.json.JSONObject result = preview(ledger, update);
      String personID = connect(result, update.getJSONObject("sender"), null).getString("id");
      org.json.JSONArray before = new org.json.JSONArray(), after = new org.json.JSONArray();
      // before comes from the caller's ledger, which preview left unchanged, and after from the
      // merged copy; ids are compared exactly, relying on their upper-case form.
      for (org.json.JSONObject side : java.util.List.of(ledger, result)) {
          org.json.JSONArray destination = side == ledger ? before : after, entries = side.getJSONArray("entries");
          for (int i = 0; i < entries.length(); i++) if (uuid(entries.getJSONObject(i), "contactID").equals(personID))
              destination.put(copy(entries.getJSONObject(i)));
      }
      org.json.JSONArray history = array(result, "approvedUpdates");
      history.put(obj("id", id(), "approvedAt", now(), "contactID", personID,
          "senderName", update.getJSONObject("sender").getString("name"), "before", before, "after", after));
      result.put("approvedUpdates", history);
      return result;
  }

  /**
   * Undoes one approval on a copy of the ledger by adding corrections, so the undo shows in each
   * entry's history instead of erasing it. An unknown id and an already reverted approval give the
   * same message.
   */
  public static org.json.JSONObject revert(org.json.JSONObject ledger, String updateID) throws org.json.JSONException {
      org.json.JSONObject result = copy(ledger), approval = find(array(result, "approvedUpdates"), updateID);
      require(approval != null && !has(approval, "revertedAt"), "This update was already reverted");
      org.json.JSONArray expected = approval.getJSONArray("after"), prior = approval.getJSONArray("before");
      org.json.JSONArray entries = result.getJSONArray("entries");
      for (int i = 0; i < expected.length(); i++) {
          org.json.JSONObject approved = expected.getJSONObject(i), original = find(prior, approved.getString("id"));
          // Entries the update did not change are skipped.
          if (same(original, approved)) continue;
          org.json.JSONObject current = find(entries, approved.getString("id"));
          // Any entry edited since the approval blocks the whole revert; because all work is on a
          // copy, nothing partly reverted is returned.
          require(same(current, approved), "Later edits prevent reversal; adjust the entry instead");
          org.json.JSONObject corrected;
          // Entries the update added are voided rather than removed, keeping their ids and
          // history; entries it changed get their earlier values back through correct.
          if (original == null) {
              corrected = copy(current);
              corrected.put("isVoided", true);
          } else {
              corrected = copy(original);
          }
          org.json.JSONObject correction = correct(current, corrected);
          for (int j = 0; j < entries.length(); j++) if (entries.getJSONObject(j) == current) entries.put(j, correction);
      }
      // approval is the live record inside result, so the mark is saved with the returned ledger.
      approval.put("revertedAt", now());
      ledger(result);
      return result;
  }

    public static String displayName(JSONObject contact) throws JSONException {
      // Shows the local name, adding the profile's own name in brackets when the two differ
      // ignoring case, so name A with profileName B gives "A (B)"; with no profileName only the
      // local name is shown.
      String name = contact.getString("name"), shared = contact.optString("profileName", name);
      return name.equalsIgnoreCase(shared) ? name : name + " (" + shared + ")";
    }

}
