/*
 * Keeps the last three click timestamps in a ring buffer and reports whether all three fell within
 * three seconds.
 */
package org.lanvalix.mmct.parentapp.utils;

public final class LatestClickHistory {

  private static final int LENGTH = 3;

  // Time duration for multiple rapid clicks
  private static final long THRESHOLD_DURATION = 3000;

  private long[] circularList;
  private int pointer;

  public LatestClickHistory() {
    circularList = new long[LENGTH];
    pointer = 0;
  }

  public void logClickEvent(long timeStamp) {
    circularList[pointer++] = timeStamp;
    if (pointer == LENGTH) {
      pointer = 0;
    }
  }

  public boolean isRapidMultipleClicks() {
    // The slot before pointer holds the newest stamp and pointer holds the oldest; clicks at 1000,
    // 2000 and 3500 give 2500, so the result is true.
    final int tailPointer = (pointer + LENGTH - 1) % LENGTH;
    final long timeInterval = circularList[tailPointer] - circularList[pointer];
    return timeInterval <= THRESHOLD_DURATION;
  }

  public void reset() {
    for (int i = 0; i < LENGTH; i++) {
      circularList[i] = 0;
    }
  }
}
