/*
 * Stopwatch over uptime milliseconds. startInMillis is -1 while paused; otherwise it holds the
 * start of the running span, which count adds to countInMillis. start zeroes the total only when
 * the counter is not running. Example: start at 1000, pause at 1500, resume at 2000 and count at
 * 2300 gives 800.
 */
package app.utils;

public final class RuntimeCounter {

    private long startInMillis = -1;
    private long countInMillis = 0;

    public RuntimeCounter start() {
        if (startInMillis >= 0) {
            return this;
        }
        startInMillis = android.os.SystemClock.uptimeMillis();
        countInMillis = 0;
        return this;
    }

    public RuntimeCounter pause() {
        if (startInMillis < 0) {
            return this;
        }
        countInMillis += android.os.SystemClock.uptimeMillis() - startInMillis;
        startInMillis = -1;
        return this;
    }

    public RuntimeCounter resume() {
        if (startInMillis < 0) {
            startInMillis = android.os.SystemClock.uptimeMillis();
        }
        return this;
    }

    public long count() {
        return countInMillis + ((startInMillis >= 0) ? (android.os.SystemClock.uptimeMillis() - startInMillis) : 0);
    }

}
