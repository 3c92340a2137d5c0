/*
 * Back stack of screens, each carrying a key and its render callback. show pushes the current
 * screen, or trims the stack back to an earlier visit when the key already appears in it. back
 * pops and re-renders, and clearPrivate drops vault screens. current is null until root or show
 * sets it.
 */
package com.dradezo.android;

import java.util.ArrayDeque;
import java.util.Deque;

/** Screen history for Back navigation, keeping at most 40 earlier screens. */
final class NavigationHistory {
  record Screen(String key, Runnable render, boolean privateVault) {}

  final Deque<Screen> previous = new ArrayDeque<>();
  Screen current;

  void root(String key, Runnable render) {
    previous.clear();
    current = new Screen(key, render, false);
  }

  void show(String key, Runnable render, boolean privateVault) {
    Screen next = new Screen(key, render, privateVault);
    // The same key as the current screen replaces it in place, refreshing its callback without
    // growing the stack.
    if (current != null && current.key.equals(key)) {
      current = next;
      return;
    }
    if (previous.stream().anyMatch(screen -> screen.key.equals(key))) {
      // Pops up to and including the earlier visit: with [A,B,C] and current D, showing B leaves
      // [A] with B current.
      while (!previous.isEmpty() && !previous.removeLast().key.equals(key)) {
        // Pop back to the earlier visit instead of filling the history with duplicate screens.
      }
    } else if (current != null) {
      previous.addLast(current);
      // Adding a 41st entry drops the oldest.
      if (previous.size() > 40) previous.removeFirst();
    }
    current = next;
  }

  boolean back() {
    if (previous.isEmpty()) return false;
    current = previous.removeLast();
    // Unlike show, back renders, by running the restored screen's own callback.
    current.render().run();
    return true;
  }

  void clearPrivate() {
    previous.removeIf(Screen::privateVault);
    // A vault screen that is current becomes null, so the next show does not push it onto the
    // history.
    if (current != null && current.privateVault()) current = null;
  }
}
