/*
 * Plays duels of the first stage. The enemy appears only after some frames. Each word hides one
 * letter, which sits on one of nine distinct keypad letters. A right pick scores and hurts the
 * enemy, while a wrong or late pick costs the player a health point and brings another word.
 * strike waits for a timer width, picks, then traces the score and the enemy's health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DuelTest {
    Game g;

    /** Picks the hidden letter once the timer bar has run width px, and returns the damage dealt. */
    int strike(int width, boolean arrows) throws Exception {
        // The bar grows from 0, so waiting for a width fixes the bar value that the score bonus
        // reads.
        g.waitFor("timer " + width, () -> g.gc("timerBarWidth") >= width);
        if (arrows) {
            // Steps right from the cursor to the answer. Adding 10 before the modulo keeps the
            // count non-negative: with the answer at 2 and the cursor at 5 it presses right 7
            // times.
            for (int i = (g.answer() - g.gc("cursorIndex") + 10) % 10; i > 0; i--) g.press(Game.RIGHT);
            g.press(Game.FIRE);
        } else {
            g.pick(true);
        }
        int bar = g.gc("timerBarWidth"), score = g.gc("score");
        Object enemy = g.enemy();
        int health = g.health(enemy);
        g.waitFor("the strike", () -> g.gc("score") != score);
        int damage = (Integer) g.of(g.player(), "damage");
        // Each damage point is worth 40, plus a bonus that shrinks as the bar grows: damage 4 at
        // bar 0 adds 160 + 240/12 = 180.
        assertEquals(score + 40 * damage + (240 - bar) / 12, g.gc("score"));
        g.waitFor("the hit", () -> g.health(enemy) != health);
        assertEquals(health - damage, g.health(enemy));
        return damage;
    }

    @Test
    public void rightPicksStrikeByTheTimerWrongOrLatePicksLetTheEnemyStrike() throws Exception {
        g = new Game().toMenu();
        g.open(0);
        g.waitScreen(10);
        g.frames(10);
        assertNull(g.enemy());
        assertFalse(g.flag("roundReady"));
        g.waitTurn();
        assertEquals(4, g.of(g.enemy(), "kind"));

        String word = (String) g.get("GameCanvas", "wordText");
        assertEquals("cat", word);
        assertEquals("\u732b", g.get("GameCanvas", "wordHint"));
        assertEquals(word.charAt(g.gc("letterPos")), g.get("GameCanvas", "targetLetter"));
        Set<Integer> keys = new HashSet<Integer>();
        for (int i = 0; i < 9; i++) keys.add(g.at(g.get("GameCanvas", "slotLetters"), i));
        assertEquals(9, keys.size());
        // Slot letters are held as offsets from 'a', so the target is compared as an offset.
        assertTrue(keys.contains((Character) g.get("GameCanvas", "targetLetter") - 'a'));

        assertEquals(4, strike(0, true));
        int score = g.gc("score");
        g.waitFor("the next enemy", () -> g.gc("roundIndex") == 1);
        // Once the next round starts, the defeated enemy adds a further 400.
        assertEquals(score + 400, g.gc("score"));
        assertEquals("dog", g.get("GameCanvas", "wordText"));

        g.waitTurn();
        assertEquals(2, strike(120, false));
        g.waitTurn();
        assertEquals("pig", g.get("GameCanvas", "wordText"));

        g.pick(false);
        g.waitTurn();
        assertEquals(3, g.health(g.player()));
        assertEquals("cow", g.get("GameCanvas", "wordText"));

        // Without a pick, the round closes on its own and the bar reads 0 afterwards.
        g.waitFor("the timer to run out", () -> !g.flag("roundReady"));
        assertEquals(0, g.gc("timerBarWidth"));
        g.waitTurn();
        assertEquals(2, g.health(g.player()));
        assertNotEquals("cow", g.get("GameCanvas", "wordText"));
    }
}
