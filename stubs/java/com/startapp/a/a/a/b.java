/*
 * Stand-in for com.startapp.a.a.a.b of the StartApp SDK (not served by any registry): the bit set that the bloom
 * decoders in com.startapp.a.a.e fill. Written from those callers only.
 */
package com.startapp.a.a.a;

/**
 * <p>A bit set kept as pages of at most 4096 longs (64 bits each); the last page holds what is left.</p>
 */
public final class b {

    private static final int PAGE_SIZE = 4096;

    private final long words;

    private final long[][] pages;

    /**
     * @param bits number of bits; rounded up to whole longs.
     */
    public b(long bits) {
        words = (bits + 63) >>> 6;
        pages = new long[(int) ((words + PAGE_SIZE - 1) / PAGE_SIZE)][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new long[(int) Math.min(PAGE_SIZE, words - (long) i * PAGE_SIZE)];
        }
    }

    /**
     * Returns page {@code page}; writing to it changes the bits.
     */
    public long[] a(int page) {
        return pages[page];
    }

    /**
     * Returns the number of longs.
     */
    public long b() {
        return words;
    }

    /**
     * Returns the number of pages.
     */
    public int c() {
        return pages.length;
    }

}
