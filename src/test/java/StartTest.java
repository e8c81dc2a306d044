/*
 * With sound on, the logo tune plays on screen 102, then screens 46 and 26 follow. By the title,
 * the boot loader has filled the sprite models, string table and high scores and saved the
 * ten-byte progress record, and tune 0 plays. A key pressed once the title panel has risen opens
 * the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundOnPlaysTheLogoTuneThenTheStoryLoadingTitleAndMenu() throws Exception {
        Game g = new Game();
        g.waitScreen(101);
        g.press(Game.SOFT_LEFT);
        assertTrue(g.flag("soundOn"));
        assertEquals(2, g.midi());
        assertEquals(102, g.screen());
        g.waitScreen(46);
        g.waitScreen(26);
        // the boot loader has read "/a", the round tables, the high scores and the progress
        assertEquals(18, ((Object[]) g.get("GameCanvas", "spriteModels")).length);
        assertEquals(9, ((String[]) g.get("GameCanvas", "stringTable")).length);
        assertEquals(10000, g.highScores()[0][1]);
        assertEquals(10, g.record("bookworm").length);
        assertEquals(0, g.midi());
        g.waitFor("title", () -> g.gc("panelY") >= 70);
        g.press(Game.DOWN);
        g.waitScreen(7);
    }
}
