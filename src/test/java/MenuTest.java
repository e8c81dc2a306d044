/*
 * Checks main-menu navigation. Up and down wrap over eight entries, right steps down and left
 * steps up. The code 1 3 7 9 sets allUnlocked only when typed without a break. Right soft opens
 * the exit dialog, and digit 5 opens the highlighted entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void arrowsWrapFireOpensRightSoftAsksToExitAndTheCodeUnlocks() throws Exception {
        Game g = new Game().toMenu();
        g.press(Game.UP);
        assertEquals(7, g.gc("selectedIndex"));
        g.press(Game.RIGHT);
        assertEquals(0, g.gc("selectedIndex"));
        g.keys(Game.LEFT, Game.LEFT);
        assertEquals(6, g.gc("selectedIndex"));
        g.keys(Game.DOWN, Game.DOWN);
        assertEquals(0, g.gc("selectedIndex"));

        // 1, 3, then a wrong key restarts the code: 7, 9 alone do not unlock
        g.keys('1', '3', '4', '7', '9');
        assertFalse(g.flag("allUnlocked"));
        g.keys('1', '3', '7', '9');
        assertTrue(g.flag("allUnlocked"));

        g.press(Game.SOFT_RIGHT);
        assertEquals(39, g.screen());
        g.press(Game.SOFT_RIGHT);
        assertEquals(7, g.screen());
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN, '5');
        assertEquals(18, g.screen());
    }
}
