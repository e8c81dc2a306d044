/*
 * Starts a new game with sound on and checks what loading screen 9 leaves for the play screen. It
 * expects game tune 1, the first stage's round table and sprite sheets for the listed kinds but
 * not kind 3. It also expects a map ten columns wide, two tile sheets, the keypad background, the
 * word bank and the player at health 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsTheFirstStageAndPlaysTheGameMusic() throws Exception {
        Game g = new Game().toMenu(Game.SOFT_LEFT);
        g.open(0);
        assertEquals(9, g.screen());
        g.waitScreen(10);
        assertEquals(1, g.midi());
        // round table of stage 1, as "/s" entry 0 gives it: kind, delay, health, damage
        byte[][] rounds = (byte[][]) g.get("GameCanvas", "roundTable");
        assertArrayEquals(new byte[] {4, 2, 4, 1}, rounds[0]);
        assertArrayEquals(new byte[] {5, 2, 4, 1}, rounds[1]);
        Object[] sheets = (Object[]) g.get("GameCanvas", "sheetCache");
        for (int kind : new int[] {0, 1, 2, 4, 5, 12, 13}) assertNotNull(sheets[kind]);
        assertEquals(null, sheets[3]);
        assertEquals(10, ((int[]) g.get("GameCanvas", "mapCols"))[0]);
        assertEquals(2, ((Object[]) g.get("GameCanvas", "tileSheets")).length);
        assertNotNull(g.of(g.canvas(), "keyBg"));
        String[][] words = (String[][]) g.get("GameCanvas", "wordBank");
        assertEquals("cat", words[0][1]);
        // Each word-bank entry holds the hint first and the word second.
        assertEquals("\u732b", words[0][0]);
        assertEquals("tea", words[39][1]);
        assertEquals("\u8336", words[39][0]);
        assertEquals(4, g.health(g.player()));
    }
}
