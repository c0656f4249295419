/*
 * Keeps a per-fragment index and a one-shot startup flag in the arguments bundle, and gives
 * subclasses empty memory-trim and sub-fragment refresh hooks. Every accessor assumes
 * getArguments() is non-null.
 */
package app.fragments;

import d.fad7.Fad7;

abstract public class BaseFragment extends Fad7 {
    private final static String CLASSNAME = BaseFragment.class.getName();
    public final static String EXTRA_INDEX = CLASSNAME + ".INDEX";
    public final static String EXTRA_COMPACT_MODE = CLASSNAME + ".COMPACT_MODE";

    private final static String INTERNAL_EXTRA_STARTUP = CLASSNAME + ".INTERNAL.STARTUP";

    /**
     * Returns this cast to the caller's chosen type so calls can be chained. A mismatched type
     * argument fails with ClassCastException at the caller.
     */
    public <T extends BaseFragment> T setIndex(int index) {
        getArguments().putInt(EXTRA_INDEX, index);
        return (T) this;
    }

    public int getIndex() {
        return getArguments().getInt(EXTRA_INDEX, -1);
    }

    /**
     * Returns true only on the first call; later calls return false.
     */
    public synchronized boolean isStartup() {
        try {
            return getArguments().getBoolean(INTERNAL_EXTRA_STARTUP, true);
        } finally {
            getArguments().putBoolean(INTERNAL_EXTRA_STARTUP, false);
        }
    }

    public void onTrimMemory(int level){}

    public void updateSubFragments(){}
}
