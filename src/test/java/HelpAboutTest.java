/*
 * Help and About scroll the same way. The text climbs on its own, down sets it back to 90, up lets
 * it climb again, and right soft returns to the main menu. scrolls runs once for each of menu
 * entries 5 and 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
    void scrolls(Game g) throws Exception {
        g.waitFor("text scrolled up", () -> g.gc("textScroll") < 60);
        g.press(Game.DOWN);
        g.waitFor("text back down", () -> g.gc("textScroll") == 90);
        g.press(Game.UP);
        g.waitFor("text scrolled up again", () -> g.gc("textScroll") < 80);
        g.press(Game.SOFT_RIGHT);
        assertEquals(7, g.screen());
    }

    @Test
    public void helpAndAboutTextScrollsWithUpAndDownAndRightSoftGoesBack() throws Exception {
        Game g = new Game().toMenu();
        g.open(5);
        assertEquals(22, g.screen());
        scrolls(g);
        g.open(6);
        assertEquals(6, g.screen());
        scrolls(g);
    }
}
