/*
 * Walks the exit dialog from the main menu. Right soft backs out, and left soft reaches the end
 * screen, where left soft sends a platform request and exits. After a restart, right soft on that
 * screen exits with no request at all.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitDialogGoesBackOrToTheEndScreenWhoseSoftKeysExit() throws Exception {
        Game g = new Game().toMenu();
        g.open(7);
        assertEquals(39, g.screen());
        g.press(Game.SOFT_RIGHT);
        assertEquals(7, g.screen());

        g.press(Game.SOFT_RIGHT);
        g.press(Game.SOFT_LEFT);
        assertEquals(51, g.screen());
        g.send(Game.SOFT_LEFT);
        g.waitFor("platform request", () -> Game.messages.toString().contains("http://games.example/go/more"));
        g.waitFor("exit", g::destroyed);

        g = g.restart().toMenu();
        g.keys(Game.SOFT_RIGHT, Game.SOFT_LEFT);
        assertEquals(51, g.screen());
        Game.messages.clear();
        g.send(Game.SOFT_RIGHT);
        g.waitFor("exit", g::destroyed);
        assertEquals(0, Game.messages.size());
    }
}
