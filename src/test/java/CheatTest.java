/*
 * Drives a level-1 game through the digit-key cheat codes and checks each one through GameCanvas's
 * public and hidden fields. Health is first lowered by an enemy's blow so that the health cheat
 * has something to restore. Invincibility is then proven by a second blow that leaves health at
 * 100, and the level codes end the test at level 13.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The cheat codes typed on the digit keys in a game. */
public class CheatTest {
    @Test
    public void cheatCodes() throws Exception {
        Phone.boot();
        Phone.newGame();
        Phone.press(Phone.RIGHT);
        Phone.until("the first enemy's blow", () -> GameCanvas.health < 100);
        Phone.release(Phone.RIGHT);
        // Thirty ticks to the left keep the enemy from landing another blow before the checks
        // below.
        Phone.hold(Phone.LEFT, 30); // out of its reach
        assertFalse(GameCanvas.cheatTriggered);
        Phone.type("043250");
        assertEquals("full health", 100, GameCanvas.health);
        assertEquals("nine lives", 9, Phone.hiddenInt("lives"));
        assertTrue("a cheat keeps the game out of the hall of fame", GameCanvas.cheatTriggered);
        Phone.type("0726260");
        assertTrue("invincible", GameCanvas.invincible);
        // Cleared so that only the coming blow's 250 ms vibration ends the wait, since health no
        // longer drops.
        Phone.vibrations.clear();
        Phone.press(Phone.RIGHT);
        Phone.until("another blow", () -> Phone.vibrations.contains(250));
        Phone.release(Phone.RIGHT);
        assertEquals("it does nothing", 100, GameCanvas.health);
        Phone.type("0726260");
        assertFalse("invincibility toggles off", GameCanvas.invincible);
        Phone.type("027670");
        // Weapons 0 to 4 must be owned, each filled to its own maximum ammo.
        for (int w = 0; w < 5; w++) {
            assertTrue("weapon " + w, ((boolean[]) Phone.hidden("weaponOwned"))[w]);
            assertEquals(GameCanvas.maxAmmo[w], Phone.hiddenInt("ammo", w));
        }
        Phone.type(Phone.NEXT);
        Phone.state(Phone.INTRO);
        assertEquals("the next level", 2, GameCanvas.level);
        // The last-level code is typed inside level 2, as newGame types codes inside level 0.
        Phone.enterLevel();
        Phone.type("026770");
        Phone.state(Phone.INTRO);
        assertEquals("the last level", 13, GameCanvas.level);
    }
}
