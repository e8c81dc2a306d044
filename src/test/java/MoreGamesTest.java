/*
 * Menu entry 2 sends a platform request with the more-games link and then exits the MIDlet.
 */
import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheLinkAndExits() throws Exception {
        Game g = new Game().toMenu();
        g.open(2);
        g.waitFor("platform request", () -> Game.messages.toString().contains("http://games.example/go/more"));
        g.waitFor("exit", g::destroyed);
    }
}
