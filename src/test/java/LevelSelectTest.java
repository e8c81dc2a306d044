/*
 * Checks level select. Up and down wrap over three worlds, left and right wrap over the stages,
 * and left soft on a covered stage stays put. After the unlock code, a stage in world 1 opens. The
 * progress byte keeps its highest value when an earlier stage is cleared again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void arrowsPickWorldAndStageACoveredStageOpensOnlyAfterTheCodeAndAReplayKeepsTheFurthest() throws Exception {
        Game g = new Game().toMenu();
        g.open(1);
        assertEquals(8, g.screen());
        g.press(Game.UP);
        assertEquals(2, g.gc("worldIndex"));
        g.keys(Game.DOWN, Game.DOWN);
        assertEquals(1, g.gc("worldIndex"));
        g.press(Game.LEFT);
        // Left wraps the stage to 2, and right wraps it back to 0.
        assertEquals(2, g.at(g.get("GameCanvas", "selectedStages"), 1));
        g.press(Game.RIGHT);
        assertEquals(0, g.at(g.get("GameCanvas", "selectedStages"), 1));
        g.press(Game.SOFT_LEFT);
        g.frames(3);
        assertEquals(8, g.screen());

        g.press(Game.SOFT_RIGHT);
        g.keys('1', '3', '7', '9');
        g.open(1);
        g.keys(Game.DOWN, Game.SOFT_LEFT);
        g.waitScreen(10);
        assertEquals(1, g.gc("worldIndex"));
        assertEquals("apple", g.get("GameCanvas", "wordText"));

        g.clearStage();
        g.waitScreen(47);
        g.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        // The progress byte reads 4 here, and a later clear from a new game leaves it at 4.
        assertEquals(4, g.record("bookworm")[0]);
        g.open(0);
        g.clearStage();
        g.waitScreen(47);
        g.press(Game.SOFT_LEFT);
        assertEquals(4, g.record("bookworm")[0]);
    }
}
