/*
 * Holds billing hooks that do nothing, report no grant and return no cloud evidence.
 */
package com.dradezo.android;

import android.content.Context;

import org.json.JSONObject;

final class StoreBilling {
    StoreBilling(MainActivity activity) {}
    void show(FeatureScreens screens) {}
    void close() {}
    void refresh() {}
    boolean granted() { return false; }
    static JSONObject cloudEvidence(Context context) { return null; }
}
