/*
 * With everything unlocked, clearing the stage left of the first leads from the clear screen to
 * the high-score table with the score unchanged and saves progress 3. Left soft there goes on to
 * world 1. A second clear, picked with up and left, instead passes through ending screen 40, which
 * adds 10000, to the table that ranks the new score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldEndTest {
    @Test
    public void aFinishedWorldLeadsToTheTableAndTheThirdToTheEnding() throws Exception {
        Game g = new Game().toMenu();
        g.keys('1', '3', '7', '9');
        g.open(1);
        g.keys(Game.LEFT, Game.SOFT_LEFT);
        g.clearStage();
        g.waitScreen(47);
        int score = g.gc("score");
        g.press(Game.SOFT_LEFT);
        assertEquals(41, g.screen());
        assertEquals(score, g.gc("score"));
        assertEquals(3, g.record("bookworm")[0]);
        g.press(Game.SOFT_LEFT);
        g.waitScreen(10);
        assertEquals(1, g.gc("worldIndex"));
        assertEquals("apple", g.get("GameCanvas", "wordText"));

        g.keys(Game.SOFT_LEFT, Game.UP, Game.FIRE, Game.SOFT_LEFT);
        assertEquals(7, g.screen());
        g.open(1);
        g.keys(Game.UP, Game.LEFT, Game.SOFT_LEFT);
        g.clearStage();
        g.waitScreen(47);
        score = g.gc("score");
        g.press(Game.SOFT_RIGHT);
        assertEquals(40, g.screen());
        assertEquals(score + 10000, g.gc("score"));
        g.press(Game.SOFT_RIGHT);
        assertEquals(41, g.screen());
        assertEquals(score + 10000, g.highScores()[g.gc("newScoreRow")][1]);
    }
}
