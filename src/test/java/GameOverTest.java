/*
 * Loses a game after one won duel and follows the game-over flow. The score is ranked into the
 * high-score table and the arrow keys edit its initials. Left soft saves the table and retries
 * from the first stage at full health, while right soft goes back to the menu. loseAfterOneWin
 * keeps picking wrong until screen 37 shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    Game g;

    /** Wins one duel, then loses every other until the game-over screen shows. */
    void loseAfterOneWin() throws Exception {
        g.waitScreen(10);
        g.waitTurn();
        g.pick(true);
        while (g.screen() == 10) {
            g.waitTurn();
            if (g.screen() == 10) g.pick(false);
        }
        g.waitScreen(37);
    }

    @Test
    public void gameOverRanksTheScoreEditsInitialsAndRetriesOrGoesBack() throws Exception {
        g = new Game().toMenu();
        g.open(0);
        loseAfterOneWin();
        int score = g.gc("score");
        g.press(Game.SOFT_LEFT);
        assertEquals(41, g.screen());
        int row = g.gc("newScoreRow");
        // One win's score lands in row 7 of the ten-row table.
        assertEquals(7, row);
        assertEquals(score, g.highScores()[row][1]);
        g.keys(Game.UP, Game.RIGHT, Game.DOWN, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.UP);
        // The initials are packed one letter per byte from the top byte: after these keys the
        // first letter is 26, the second 1 and the rest 0.
        assertEquals(26 << 24 | 1 << 16, g.highScores()[row][0]);

        g.press(Game.SOFT_LEFT);
        byte[] saved = g.record("highscore");
        // The stored table keeps 8 bytes per row, and the initials' bytes come first in the same
        // order.
        assertEquals(26, saved[row * 8]);
        assertEquals(1, saved[row * 8 + 1]);
        assertEquals(0, g.gc("score"));
        g.waitScreen(10);
        assertEquals(0, g.gc("worldIndex"));
        assertEquals(0, g.of(g.canvas(), "stageIndex"));
        assertEquals(4, g.health(g.player()));

        loseAfterOneWin();
        g.press(Game.SOFT_LEFT);
        int row2 = g.gc("newScoreRow");
        g.keys(Game.LEFT, Game.LEFT, Game.DOWN, Game.SOFT_RIGHT);
        assertEquals(7, g.screen());
        assertEquals(1, g.record("highscore")[row2 * 8]);
    }
}
