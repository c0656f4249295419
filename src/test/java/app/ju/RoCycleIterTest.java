/*
 * Checks RoCycleIter's cycling. `currentOrNext` returns the current element without advancing,
 * `next` wraps from the last element back to the first, and an empty source reports no next
 * element and yields null.
 */
package app.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class RoCycleIterTest {
    @Test
    public void cyclesOverTheSourceEndlessly() {
        RoCycleIter<String> iter = new RoCycleIter<>(Arrays.asList("a", "b"));
        assertEquals("a", iter.currentOrNext());
        // A second `currentOrNext` still gives "a", so it does not advance; the following `next`
        // moves on to "b".
        assertEquals("a", iter.currentOrNext());
        assertEquals("b", iter.next());
        assertEquals("a", iter.next());
        assertEquals("b", iter.next());
    }

    @Test
    public void anEmptySourceYieldsNull() {
        RoCycleIter<String> iter = new RoCycleIter<>(Collections.<String>emptyList());
        assertFalse(iter.hasNext());
        assertNull(iter.next());
    }
}
