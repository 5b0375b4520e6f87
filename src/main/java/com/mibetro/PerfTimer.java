/*
 * Each enum constant is a named stopwatch that logs how many milliseconds have passed since it
 * started and since its previous print. The first print on a stopped timer starts it.
 */
package com.mibetro;

import com.mibetro.common.Log;

public enum PerfTimer {
   WO_DETAILS_LOADING,
   WO_DETAILS_SCREEN_UPDATE
   ;

  private static final String TAG = "PerfTimer";
  private boolean running = false;
  private long start;
  private long last;
  private int counter = 0;

  public void print(final String tag) {
    if (!running) {
      start();
    }
    counter++;
    long now = System.currentTimeMillis();
    // Example: started at 1000, printed at 1250 and again at 1400 logs 250/250, then 400/150
    // msecs.
    Log.i(TAG, toString() + " - " + counter + "/" + tag + " : " + (now - start) + " msecs/" + (now  - last) + " msecs");
    last = now;
  }

  public void start() {
    running = true;
    counter = 0;
    start = last = System.currentTimeMillis();
  }

  public void stop() {
    print("PerfTimer Stop");
    running = false;
  }

  }
