/*
 * Checks the default options, then changes each one on the options screen and checks the ali_opt
 * record. A restart in a fresh JVM runs readAgain, which checks the loaded values and that a new
 * game takes its difficulty from them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Difficulty, sound and vibration change in the options, are saved, and are read at the next start. */
public class OptionsTest {
    @Test
    public void changedSavedReadAgain() throws Exception {
        Phone.boot();
        assertTrue(GameCanvas.soundEnabled);
        assertTrue(GameCanvas.vibrationEnabled);
        assertEquals("normal difficulty", 1, GameCanvas.difficultyOption);
        Phone.menu(3);
        Phone.state(Phone.OPTIONS);
        // SELECT on the first row moves difficulty from 1 to 2.
        Phone.key(Phone.SELECT);
        assertEquals("hard", 2, GameCanvas.difficultyOption);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        assertFalse("sound off", GameCanvas.soundEnabled);
        // The left soft key also toggles, here on the vibration row.
        Phone.keys(Phone.DOWN, Phone.SOFT_L);
        assertFalse("vibration off", GameCanvas.vibrationEnabled);
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.MENU);
        // Two zeros for sound and vibration off, and 2 for hard.
        assertArrayEquals(new byte[] {0, 0, 2}, Phone.record("ali_opt"));
        Phone.exit();
        Phone.restart(OptionsTest.class, "readAgain");
    }

    /** After the restart. */
    public static void readAgain() throws Exception {
        assertFalse(GameCanvas.soundEnabled);
        assertFalse(GameCanvas.vibrationEnabled);
        assertEquals(2, GameCanvas.difficultyOption);
        Phone.menu(1);
        Phone.state(Phone.GAME);
        // difficulty is the in-game value, so a 2 here shows the stored option reached the new
        // game.
        assertEquals("the game is hard", 2, GameCanvas.difficulty);
    }
}
