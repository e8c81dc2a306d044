import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless emulator, in this JVM, with record stores in
 * memory. Keys go to the canvas through the display, as the emulator sends them; frames come from
 * the game's own thread. State is read by reflection from the classes the MIDlet loader runs.
 */
public class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    final ClassLoader loader;

    Game() throws Exception {
        Headless.main(new String[] {"MainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** A new MIDlet in the same emulator: the record stores stay. */
    Game restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        return new Game();
    }

    Object canvas() throws Exception {
        return get("MainMidlet", "gameScreen");
    }

    Field field(Object owner, String cls, String name) throws Exception {
        Class<?> c = owner == null ? loader.loadClass(cls) : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) throw e;
            }
        }
    }

    /** A static field of a game class. */
    Object get(String cls, String name) throws Exception {
        return field(null, cls, name).get(null);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(null, cls, name).set(null, value);
    }

    /** A field of an object of the game, such as the canvas. */
    Object of(Object owner, String name) throws Exception {
        return field(owner, null, name).get(owner);
    }

    int gc(String name) throws Exception {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    boolean flag(String name) throws Exception {
        return (Boolean) get("GameCanvas", name);
    }

    int at(Object array, int i) {
        return ((Number) Array.get(array, i)).intValue();
    }

    int screen() throws Exception {
        return gc("screenId");
    }

    /** Presses and releases a key, and returns once the frame loop has taken both events. */
    void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        waitFor("key queue", () -> get("GameCanvas", "keyQueueHead").equals(get("GameCanvas", "keyQueueTail")));
        frames(1);
    }

    void keys(int... keys) throws Exception {
        for (int k : keys) press(k);
    }

    /** Waits about n frames of 75 ms. */
    void frames(int n) throws Exception {
        Thread.sleep(n * 75L);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    void waitScreen(int id) throws Exception {
        waitFor("screen " + id, () -> screen() == id);
    }

    /** From the start to the main menu, with sound off. */
    Game toMenu() throws Exception {
        waitScreen(101);
        press(SOFT_RIGHT);
        waitScreen(26);
        waitFor("title", () -> gc("panelY") >= 70);
        press(FIRE);
        waitScreen(7);
        return this;
    }
}
