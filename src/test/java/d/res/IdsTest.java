/*
 * Checks that the Ids generators return an even or an odd value as asked, and that two successive
 * calls give different values.
 */
package d.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class IdsTest {
    @Test
    public void givesNewIdsOfTheAskedParity() {
        int even = Ids.newEvenUid();
        int odd = Ids.newOddUid();
        assertEquals(0, even % 2);
        assertEquals(1, odd % 2);
        assertNotEquals(Ids.newEvenUid(), even);
        assertNotEquals(Ids.newUid(), Ids.newUid());
    }
}
