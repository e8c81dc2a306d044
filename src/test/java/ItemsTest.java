/*
 * Uses each of the four goods from the panel during the first stage's duels and checks their
 * effects and counts. It then checks that a defeated enemy's reward adds one to its goods slot.
 * use opens the panel with right soft, moves the cursor and fires.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    Game g;

    int[] goods() throws Exception {
        // A copy, so a snapshot taken before a use can be compared with the counts after it.
        return ((int[]) g.get("GameCanvas", "goodsCounts")).clone();
    }

    /** Opens the goods panel, moves with the given keys and uses the item under the cursor. */
    void use(int... moves) throws Exception {
        g.press(Game.SOFT_RIGHT);
        g.keys(moves);
        g.press(Game.FIRE);
    }

    @Test
    public void itemsHealShieldDoubleOrShowTheWordAndRewardsAddToTheGoods() throws Exception {
        g = new Game().toMenu();
        g.open(0);
        g.waitScreen(10);
        g.waitTurn();
        g.pick(false);
        g.waitTurn();
        assertEquals(3, g.health(g.player()));

        use();
        // Using the first item leaves slot 0 with 2 and brings health from 3 back to 4.
        assertArrayEquals(new int[] {2, 3, 3, 3}, goods());
        g.waitTurn();
        assertEquals(4, g.health(g.player()));

        use(Game.RIGHT);
        g.waitTurn();
        g.pick(false);
        g.waitTurn();
        // With the item to the right in use, a wrong pick leaves health at 4.
        assertEquals(4, g.health(g.player()));

        // Down then right reaches slot 3, which shows the word; slot 1 already dropped when the
        // item to its left was used.
        use(Game.DOWN, Game.RIGHT);
        assertTrue(g.flag("showingWord"));
        assertArrayEquals(new int[] {2, 2, 3, 2}, goods());
        g.waitFor("the word shown", () -> !g.flag("showingWord") && g.flag("roundReady"));

        g.press(Game.SOFT_RIGHT);
        use(Game.DOWN);
        assertArrayEquals(new int[] {2, 2, 2, 2}, goods());
        g.waitTurn();
        Object enemy = g.enemy();
        g.pick(true);
        g.waitFor("the hit", () -> g.health(enemy) < 4);
        // Slot 2 doubles the hit: a right pick takes the enemy from 4 down to -4.
        assertEquals(-4, g.health(enemy));

        // the reward of each defeated enemy flies to the player and adds to the goods
        while (true) {
            int round = g.gc("roundIndex");
            g.waitFor("the enemy to fall", () -> g.gc("roundIndex") > round);
            // slotAssign gives each round's reward slot, or a negative value for none, and
            // propSlot returns to -1 once the reward has landed.
            int slot = g.at(g.get("GameCanvas", "slotAssign"), round);
            if (slot >= 0) {
                int[] before = goods();
                before[slot]++;
                g.waitFor("the reward", () -> g.gc("propSlot") == -1);
                assertArrayEquals(before, goods());
                return;
            }
            g.waitTurn();
            g.pick(true);
        }
    }
}
