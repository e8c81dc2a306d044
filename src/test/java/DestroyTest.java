/*
 * Checks that closing the MIDlet from the host while the title tune plays marks it destroyed, asks
 * the frame loop to quit and stops the music. After that the loop's frame stamp no longer moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DestroyTest {
    @Test
    public void hostDestroyStopsTheFrameLoopAndTheMusic() throws Exception {
        Game g = new Game();
        g.waitScreen(101);
        g.press(Game.SOFT_LEFT);
        g.waitScreen(26);
        assertEquals(0, g.midi());
        Object canvas = g.canvas();
        g.destroy();
        assertTrue(g.destroyed());
        assertTrue(g.flag("quitRequested"));
        assertEquals(-1, g.of(canvas, "currentMidi"));
        // the frame loop stamps each frame's start time; it stamps no more
        Object frameStart = g.get("GameCanvas", "lastFrameTime");
        g.frames(4);
        assertEquals(frameStart, g.get("GameCanvas", "lastFrameTime"));
    }
}
