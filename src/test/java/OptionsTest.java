/*
 * In options, left turns sound on and right turns it off. The title tune starts only when options
 * are left with sound on, and it stays off when they are left with sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void leftAndRightToggleSoundAndBackStartsOrStopsTheTitleMusic() throws Exception {
        Game g = new Game().toMenu();
        assertFalse(g.flag("soundOn"));
        assertEquals(-1, g.midi());
        g.open(3);
        assertEquals(18, g.screen());
        g.press(Game.LEFT);
        assertTrue(g.flag("soundOn"));
        // Toggling alone plays nothing yet.
        assertEquals(-1, g.midi());
        g.press(Game.SOFT_RIGHT);
        assertEquals(7, g.screen());
        assertEquals(0, g.midi());

        g.open(3);
        g.press(Game.RIGHT);
        assertFalse(g.flag("soundOn"));
        g.press(Game.SOFT_RIGHT);
        assertEquals(-1, g.midi());
    }
}
