/*
 * Puts a form over the canvas mid-stage, which pauses the game on screen 52 and stops the music.
 * Once the canvas is back, right soft resumes play and tune 1. Help opened afterwards from the
 * in-game menu still returns to that menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenCanvasPausesAndStopsTheMusicAndRightSoftResumes() throws Exception {
        Game g = new Game().toMenu(Game.SOFT_LEFT);
        g.open(0);
        g.waitScreen(10);
        assertEquals(1, g.midi());
        Display display = Display.getDisplay(g.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        g.waitScreen(52);
        assertEquals(-1, g.midi());
        display.setCurrent(canvas);
        g.press(Game.SOFT_RIGHT);
        assertEquals(10, g.screen());
        assertEquals(1, g.midi());

        // help opened after the pause still goes back to the in-game menu
        g.keys(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(22, g.screen());
        g.press(Game.SOFT_RIGHT);
        assertEquals(11, g.screen());
    }
}
