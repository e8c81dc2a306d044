/*
 * Opens the in-game menu from the play screen with sound on. Fire resumes play, and the sound
 * entry toggles both the flag and the game tune. Digit 5 opens help, another entry opens screen
 * 49, and right soft backs out one level at a time. Quitting the stage returns to the main menu,
 * where the menu background is loaded and the tile sheets are gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void menuResumesTogglesSoundShowsHelpAndQuitsTheStage() throws Exception {
        Game g = new Game().toMenu(Game.SOFT_LEFT);
        g.open(0);
        g.waitScreen(10);
        g.keys(Game.SOFT_LEFT);
        assertEquals(11, g.screen());
        g.press(Game.FIRE);
        assertEquals(10, g.screen());

        g.keys(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);
        // Turning sound off stops the tune, and turning it back on restarts tune 1.
        assertFalse(g.flag("soundOn"));
        assertEquals(-1, g.midi());
        g.press(Game.SOFT_LEFT);
        assertTrue(g.flag("soundOn"));
        assertEquals(1, g.midi());

        g.keys(Game.DOWN, '5');
        assertEquals(22, g.screen());
        g.press(Game.SOFT_RIGHT);
        assertEquals(11, g.screen());
        g.keys(Game.UP, Game.FIRE);
        assertEquals(49, g.screen());
        g.press(Game.SOFT_RIGHT);
        assertEquals(11, g.screen());
        g.press(Game.SOFT_RIGHT);
        assertEquals(10, g.screen());

        g.keys(Game.SOFT_LEFT, Game.UP, Game.FIRE, Game.SOFT_LEFT);
        assertEquals(7, g.screen());
        assertNotNull(g.of(g.canvas(), "menuBg"));
        assertEquals(null, g.get("GameCanvas", "tileSheets"));
    }
}
