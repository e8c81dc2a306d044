import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts MainMidlet in MicroEmulator's headless emulator, in this JVM, with record stores in
 * memory. Keys go to the canvas through the display, as the emulator sends them; frames come from
 * the game's own thread. State is read by reflection from the classes the MIDlet loader runs.
 */
public class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** What the emulator was told, such as the URLs of platform requests. */
    static final List<String> messages = new Vector<String>();

    final MIDlet midlet;
    final ClassLoader loader;

    Game() throws Exception {
        this(false);
    }

    /** Starts the emulator with the MIDlet, or again only the MIDlet in the running emulator. */
    private Game(boolean again) throws Exception {
        if (again) {
            Field common = Common.class.getDeclaredField("instance");
            common.setAccessible(true);
            ((Common) common.get(null)).initMIDlet(true);
        } else {
            Message.addListener((level, title, text, e) -> messages.add(text));
            Headless.main(new String[] {"MainMidlet"});
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** The host closes the MIDlet. */
    void destroy() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Closes the MIDlet and starts it anew in the same emulator, whose record stores stay. */
    Game restart() throws Exception {
        if (!destroyed()) destroy();
        // The frame loop, stopped by destroyApp, ends by calling destroyApp and notifyDestroyed
        // itself a second later; the next MIDlet starts after that.
        Thread.sleep(2000);
        return new Game(true);
    }

    boolean destroyed() throws Exception {
        return (Boolean) field(midlet, null, "destroyed").get(midlet);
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

    /**
     * Presses and releases a key. Each event queues a key snapshot; once the frame loop has taken
     * the second, the frame that handled the press has ended.
     */
    void press(int key) throws Exception {
        int done = (gc("keyQueueTail") + 2) % 6;
        send(key);
        waitFor("key " + key, () -> gc("keyQueueHead") == done && gc("keyQueueTail") == done);
    }

    /** Presses and releases a key without waiting for a frame, as for a key that ends the game. */
    void send(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Record 1 of a record store of the game. */
    byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The high score table: per row the initials, then the score. */
    int[][] highScores() throws Exception {
        return (int[][]) get("GameCanvas", "highScores");
    }

    int midi() throws Exception {
        return (Integer) of(canvas(), "currentMidi");
    }

    /** Opens entry i of the main menu. */
    void open(int entry) throws Exception {
        while (gc("selectedIndex") != entry) press(DOWN);
        press(FIRE);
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
        return toMenu(SOFT_RIGHT);
    }

    /** From the start to the main menu, answering the sound question with the given key. */
    Game toMenu(int soundKey) throws Exception {
        waitScreen(101);
        press(soundKey);
        waitScreen(26);
        waitFor("title", () -> gc("panelY") >= 70);
        press(FIRE);
        waitScreen(7);
        return this;
    }

    /** The index 0-8 of the keypad key holding the hidden letter. */
    int answer() throws Exception {
        Object letters = get("GameCanvas", "slotLetters");
        char target = (Character) get("GameCanvas", "targetLetter");
        for (int i = 0; i < 9; i++) if (at(letters, i) == target - 'a') return i;
        throw new AssertionError("the hidden letter is on no key");
    }

    /**
     * Waits until the keypad takes a pick, or the play screen is left. On the frame the keypad
     * opens the player is still entering and takes no fire key, so this waits two frames more.
     */
    void waitTurn() throws Exception {
        waitFor("the keypad", () -> flag("roundReady") || screen() != 10);
        frames(2);
    }

    /** Picks the hidden letter, or the next key's letter, with its digit key. */
    void pick(boolean right) throws Exception {
        press('1' + (answer() + (right ? 0 : 1)) % 9);
        waitFor("the pick", () -> !flag("roundReady"));
    }

    /** Answers every word right until the play screen is left. */
    void clearStage() throws Exception {
        waitScreen(10);
        while (true) {
            waitTurn();
            if (screen() != 10) return;
            pick(true);
        }
    }

    Object player() throws Exception {
        return get("Sprite", "player");
    }

    Object enemy() throws Exception {
        return get("Sprite", "enemy");
    }

    int health(Object sprite) throws Exception {
        return (Integer) of(sprite, "health");
    }
}
