/*
 * Starts on the logo screen, 100, and waits for the frame loop to reach the sound question, 101.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogoTest {
    @Test
    public void frameLoopLeadsFromTheLogoToTheSoundQuestion() throws Exception {
        Game g = new Game();
        assertEquals(100, g.screen());
        g.waitScreen(101);
    }
}
