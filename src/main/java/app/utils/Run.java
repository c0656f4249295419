/*
 * Runs a Runnable and returns whatever it throws, Errors included, after logging it; returns null
 * when it finishes normally.
 */
package app.utils;

import android.util.Log;

public final class Run {

    private Run() {
        super();
    }

    public static Throwable run(Runnable runnable) {
        try {
            runnable.run();
            return null;
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            return e;
        }
    }

}
