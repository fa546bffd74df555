package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import h7.Color;
import h7.RenderContext;

public class ColorLockedItemTest {
    @Test
    public void lockedItemRefusesColourButUnlockedOneTakesIt() throws Exception {
        ColorLockedItem item = new ColorLockedItem();
        item.setRgb(10, 20, 30);
        assertEquals(20, item.paintData.fill.green);

        item.colorLocked = true;
        try {
            item.setFillColor(new Color(1, 2, 3));
            fail("a locked item takes no colour");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("colorNotAllowed"));
        }
        assertEquals(20, item.paintData.fill.green);
        item.draw(new RenderContext(true), 0, 0, 10, 10, 5, 5);

        ColorLockedItem copy = (ColorLockedItem) item.copy();
        assertTrue(copy.isColorLocked());
        assertSame(item.bounds, copy.bounds);
        assertEquals(3, item.createEffect(3).compressionLevel);
    }
}
