/*
 * Named timers shared by the suite: start a name, stop it to get the measurement, and read a
 * stopped one again later. A name that was never started gives null.
 */
package com.privotec.ttplugins.ttpcore.stopwatch;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class Stopwatch {
    private static final Stopwatch instance = new Stopwatch();

    private final Map<String, Long> running = new HashMap<>();
    private final Map<String, Measurement> finished = new HashMap<>();

    public static Stopwatch getStopwatchInstance() {
        return instance;
    }

    public synchronized void start(String name) {
        running.put(name, SystemClock.elapsedRealtime());
        finished.remove(name);
    }

    public synchronized Measurement stop(String name) {
        Long startTime = running.remove(name);
        if (startTime == null) {
            return null;
        }
        Measurement measurement = new Measurement(SystemClock.elapsedRealtime() - startTime);
        finished.put(name, measurement);
        return measurement;
    }

    public synchronized Measurement getFinished(String name) {
        return finished.get(name);
    }

    public static class Measurement {
        private final long millis;

        Measurement(long millis) {
            this.millis = millis;
        }

        public long inMillis() {
            return millis;
        }
    }
}
