/*
 * Drives level 2 through a chain of moves and checks each effect on the game's static fields. Each
 * step starts where the last one left the player, so their order matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Walk, jump, crouch, pick up a weapon and ammo, switch weapons, attack and kill an enemy, lose a life. */
public class PlayTest {
    @Test
    public void play() throws Exception {
        Phone.boot();
        Phone.newGame(Phone.NEXT, Phone.NEXT); // level 2: a weapon, an enemy, a teleporter and a pit
        // y is never reassigned, so the lambdas below can capture it; x changes and is only read
        // outside them.
        int x = GameCanvas.playerX, y = GameCanvas.playerY;
        Phone.hold(Phone.RIGHT, 12);
        // At 4 px a tick, 12 ticks move at least 48 px, clear of the 40 asked.
        assertTrue("walks right", GameCanvas.playerX > x + 40);
        x = GameCanvas.playerX;
        Phone.hold(Phone.LEFT, 4);
        assertTrue("walks left", GameCanvas.playerX < x && GameCanvas.facingLeft);
        Phone.key(Phone.DOWN);
        Phone.ticks(2);
        x = GameCanvas.playerX;
        Phone.hold(Phone.RIGHT, 10);
        assertTrue("crouched, it crawls: 2 px a tick", GameCanvas.playerX - x <= 24); // 10 to 12 ticks
        Phone.key(Phone.UP);
        Phone.ticks(2);
        x = GameCanvas.playerX;
        Phone.hold(Phone.RIGHT, 10);
        assertTrue("up again, it walks: 4 px a tick", GameCanvas.playerX - x >= 40);
        Phone.key(Phone.UP);
        // Screen y grows downward, so rising more than 16 px means a jump.
        Phone.until("a jump", () -> GameCanvas.playerY < y - 16);
        Phone.until("the landing", () -> GameCanvas.playerY == y);
        Phone.press(Phone.RIGHT);
        // Holding right walks into the weapon; its entity slot 1 turning 0 marks the pickup.
        Phone.until("the weapon", () -> GameCanvas.entityTypes[1] == 0); // weapon 3 at x 240
        Phone.release(Phone.RIGHT);
        assertTrue(((boolean[]) Phone.hidden("weaponOwned"))[3]);
        assertEquals("its ammo", 1, Phone.hiddenInt("ammo", 3));
        assertEquals("in hand", 3, Phone.hiddenInt("weapon"));
        // Only the fists and weapon 3 are owned, so one press reaches the fists.
        Phone.key(Phone.SOFT_L);
        assertEquals("switched to the fists", 0, Phone.hiddenInt("weapon"));
        Phone.key(Phone.SOFT_L);
        assertEquals("and back", 3, Phone.hiddenInt("weapon"));
        int score = GameCanvas.score;
        Phone.key(Phone.SELECT);
        // Weapon 3 came with one round, so its ammo reaching 0 shows the shot was fired.
        Phone.until("a shot", () -> Phone.hiddenInt("ammo", 3) == 0);
        Phone.until("the enemy hit", () -> ((short[]) Phone.hidden("enemyHealth"))[2] <= 0);
        assertEquals("killing scores", score + 20, GameCanvas.score);
        Phone.until("the dead enemy gone", () -> GameCanvas.entityTypes[2] == 0);
        Phone.press(Phone.LEFT);
        Phone.until("back at the teleporter", () -> GameCanvas.playerX <= 170);
        Phone.release(Phone.LEFT);
        Phone.pit();
        assertEquals("a life lost", 2, Phone.hiddenInt("lives"));
        assertEquals("respawned at the start", y, GameCanvas.playerY);
        assertTrue(GameCanvas.playerX < 100);
        assertEquals(100, GameCanvas.health);
    }
}
