/*
 * Checks that a hit plays slot 8 and vibrates 250 ms, and that after both options are turned off
 * in the menu a second hit does neither.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

/** An event starts its sound slot's player and vibrates when sound and vibration are on; neither when off. */
public class SoundTest {
    static int slot(int id) {
        Player p = ((Player[]) Phone.hidden("soundPlayers"))[id];
        // -1 stands for a slot with no player, which never equals Player.STARTED.
        return p == null ? -1 : p.getState();
    }

    /** Walks to the first enemy and waits until it hits the player. */
    static void getHit() throws Exception {
        int health = GameCanvas.health;
        Phone.press(Phone.RIGHT);
        // Stops walking at x 380 or at an earlier hit, whichever comes first.
        Phone.until("the enemy", () -> GameCanvas.playerX >= 380 || GameCanvas.health < health);
        Phone.release(Phone.RIGHT);
        Phone.until("a hit", () -> GameCanvas.health < health);
    }

    @Test
    public void soundAndVibrationOnOff() throws Exception {
        Phone.boot();
        Phone.until("the title music", () -> slot(0) == Player.STARTED);
        Phone.newGame();
        assertNotEquals("music stops in the game", Player.STARTED, slot(0));
        getHit();
        Phone.until("the hit sound", () -> slot(8) == Player.STARTED, 3000);
        Phone.until("a 250 ms vibration", () -> Phone.vibrations.contains(250), 3000);
        Phone.key(Phone.SOFT_R);
        Phone.menu(3);
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.SOFT_R);
        assertFalse(GameCanvas.soundEnabled);
        assertFalse(GameCanvas.vibrationEnabled);
        Phone.menu(0);
        Phone.state(Phone.GAME);
        // Cleared so that only vibrations from the second hit are counted.
        Phone.vibrations.clear();
        getHit();
        // Gives a sound that would start late time to do so before all 11 slots are checked.
        Thread.sleep(500);
        for (int id = 0; id < 11; id++) assertNotEquals("slot " + id, Player.STARTED, slot(id));
        assertTrue(Phone.vibrations.isEmpty());
    }
}
