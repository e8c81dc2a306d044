/*
 * Five right picks defeat the first stage's five enemies. The clear screen then adds the stage
 * bonuses, lists each word with its hint ending in a bar and scrolls the list. Left soft saves
 * progress and loads stage two.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageClearTest {
    @Test
    public void fifthEnemyClearsTheStageListsItsWordsAndLeftSoftGoesOn() throws Exception {
        Game g = new Game().toMenu();
        g.open(0);
        g.waitScreen(10);
        for (int round = 0; round < 5; round++) {
            g.waitTurn();
            g.pick(true);
        }
        Object last = g.enemy();
        g.waitFor("the last enemy to fall", () -> g.health(last) <= 0);
        int score = g.gc("score");
        g.waitScreen(47);
        // Two bonuses of 1000 and 2000 are added after the last enemy falls.
        assertEquals(score + 1000 + 2000, g.gc("score"));
        assertEquals("cat\u732b|dog\u72d7|pig\u732a|cow\u5976\u725b|hen\u6bcd\u9e21|", g.get("GameCanvas", "wordLog"));
        g.waitFor("the list to scroll", () -> g.gc("textScroll") < 80);

        g.press(Game.SOFT_LEFT);
        assertEquals(9, g.screen());
        // After this clear, progress bytes 0 and 1 read 1 and 5.
        assertEquals(1, g.record("bookworm")[0]);
        assertEquals(5, g.record("bookworm")[1]);
        g.waitScreen(10);
        assertEquals(1, g.of(g.canvas(), "stageIndex"));
        assertEquals("book", g.get("GameCanvas", "wordText"));
    }
}
