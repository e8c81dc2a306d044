/*
 * Clears stage one, which ranks its score in the table, then plays stage two until the second
 * enemy is ready. After the MIDlet restarts in the same emulator, the table still holds the score
 * and stage two resumes on its second word.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void progressAndHighScoresOutlastARestartAndAStageGoesOnWhereItWasLeft() throws Exception {
        Game g = new Game().toMenu();
        g.open(0);
        g.clearStage();
        g.waitScreen(47);
        int score = g.gc("score");
        g.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        assertEquals(7, g.screen());

        g.open(1);
        g.keys(Game.RIGHT, Game.SOFT_LEFT);
        g.waitScreen(10);
        assertEquals("book", g.get("GameCanvas", "wordText"));
        g.waitTurn();
        g.pick(true);
        g.waitFor("the second enemy", () -> g.gc("roundIndex") == 1 && g.flag("roundReady"));
        assertEquals(2, g.record("bookworm")[2]);

        Game h = g.restart().toMenu();
        assertEquals(score, h.highScores()[2][1]);
        h.open(1);
        h.keys(Game.RIGHT, Game.SOFT_LEFT);
        h.waitScreen(10);
        assertEquals("door", h.get("GameCanvas", "wordText"));
    }
}
