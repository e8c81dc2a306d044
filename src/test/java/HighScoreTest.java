/*
 * Reads the stored high-score record as ten pairs of ints and checks the seeded scores. It then
 * views the table from the menu with a leftover score of 9000 and checks that no row gets ranked.
 * Down and up move the scroll row, and right soft goes back.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void tableIsSeededKeptScrollsAndViewingRanksNothing() throws Exception {
        Game g = new Game().toMenu();
        int[] seeded = {10000, 8000, 5000, 3000, 2000, 1500, 1000, 500, 250, 100};
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(g.record("highscore")));
        for (int i = 0; i < 10; i++) {
            // The first int of each pair holds the packed initials, which are skipped here.
            stored.readInt();
            assertEquals(seeded[i], stored.readInt());
        }
        // a score left from an earlier game is not ranked when the table is only viewed
        g.set("GameCanvas", "score", 9000);
        g.open(4);
        assertEquals(41, g.screen());
        assertEquals(-1, g.gc("newScoreRow"));
        int[][] rows = g.highScores();
        for (int i = 0; i < 10; i++) assertEquals(seeded[i], rows[i][1]);

        g.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(5, g.gc("scrollRow"));
        g.press(Game.UP);
        assertEquals(4, g.gc("scrollRow"));
        g.press(Game.SOFT_RIGHT);
        assertEquals(7, g.screen());
    }
}
