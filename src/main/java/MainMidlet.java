/*
 * MIDlet entry point: the first startApp creates the single GameCanvas and starts it, and every
 * startApp shows it. destroyApp sets quitRequested, stops MIDI and waits a second before notifying
 * the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance = null;
    public static GameCanvas gameScreen = null;

    public MainMidlet() {
        instance = this;
    }

    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            gameScreen.startGame();
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        if(gameScreen != null) {
            gameScreen.quitRequested = true;
            gameScreen.stopMidi();
            gameScreen = null;
        }
        try {
            Thread.sleep(1000);
        } catch(InterruptedException ie) {}
        notifyDestroyed();
    }
}
