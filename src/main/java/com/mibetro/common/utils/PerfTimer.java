/*
 * Each enum constant is an independent stopwatch that logs milliseconds since start and since the
 * previous checkpoint, with a running checkpoint count. Its state lives in the constant itself, so
 * start must come before print or stop.
 */
package com.mibetro.common.utils;

import com.mibetro.common.Log;

public enum PerfTimer {
    WO_DETAILS_LOADING,
    WO_DETAILS_SCREEN_UPDATE;

    private static final String TAG = "PerfTimer";

    private long last;
    private long start;
    private boolean running = false;
    private int counter = 0;

    public void print(String msg) {
        // Calling print or stop before start, or after stop, throws.
        if (!running)
            throw new RuntimeException("Invalid state: "+ running);
        counter++;
        long cur = System.currentTimeMillis();
        // Example: start at t, print at t+40, print at t+100 logs 40/40 and then 100/60 msecs.
        Log.i(TAG , toString()+" - "+ counter +"/"+msg+" : "+(cur - start)+ " msecs"+"/"+ (cur - last) +" msecs");
        last = cur;
    }

    public void start(){
        running = true;
        counter = 0;
        start = last = System.currentTimeMillis();
    }

    public void stop(){
        print("PerfTimer Stop");
        running = false;
    }
}
