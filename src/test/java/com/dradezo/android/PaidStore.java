package com.dradezo.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test code alone: answers "paid" for the billing hooks, so a test of a Pro job begins behind the
 * check. Use with @Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.STORE).
 */
@Implements(StoreBilling.class)
public class PaidStore {
    static final String STORE = "com.dradezo.android.StoreBilling";
    @Implementation protected boolean granted() { return true; }
}
