/*
 * Checks that a ColorLockedItem accepts setRgb when unlocked, and throws a RuntimeException whose
 * message contains colorNotAllowed once colorLocked is set.
 */
package app.scene;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ColorLockedItemTest {
    @Test
    public void lockedItemRefusesColourButUnlockedOneTakesIt() {
        ColorLockedItem item = new ColorLockedItem();
        item.setRgb(10, 20, 30);

        // The lock is set straight on the field, without a setter.
        item.colorLocked = true;
        try {
            item.setRgb(1, 2, 3);
            fail("a locked item takes no colour");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("colorNotAllowed"));
        }
    }
}
