/*
 * Fights through level 1, loses every life in level 2's pit and enters a two-letter name. The hall
 * of fame is checked in memory and in the ali_hof record. The MIDlet then exits, and afterRestart
 * runs in a fresh JVM on the same record stores, with the letters and score passed as system
 * properties.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The last life lost ends the game; the name entered goes into the hall of fame, also after a restart. */
public class GameOverTest {
    @Test
    public void gameOverNameEntryHallOfFame() throws Exception {
        Phone.boot();
        Phone.newGame();
        Phone.fightRight(() -> GameCanvas.currentState != Phone.GAME);
        Phone.key(Phone.SOFT_R);
        Phone.enterLevel();
        // Four falls; Phone.pit asserts that each one costs a life or ends the game.
        for (int lives = 3; lives >= 0; lives--) Phone.pit();
        Phone.state(Phone.NAME);
        assertNull("the game is over", Phone.record("ali_save"));
        int score = GameCanvas.score;
        assertTrue(score > 0);
        // Each SELECT adds a letter, giving three; the RIGHT before the second is what the a != b
        // check below relies on.
        Phone.keys(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        assertEquals(3, GameCanvas.nameLength);
        Phone.key(Phone.SOFT_L);
        assertEquals("the left soft key deletes", 2, GameCanvas.nameLength);
        byte a = GameCanvas.nameBuffer[0], b = GameCanvas.nameBuffer[1];
        assertNotEquals("two letters", a, b);
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.HOF);
        checkTop(a, b, score);
        // Read as: byte 0 is the top name's length, bytes 10 and 11 its letters, and the
        // big-endian int at offset 40 its score.
        byte[] hof = Phone.record("ali_hof");
        assertEquals(2, hof[0]);
        assertEquals(a, hof[10]);
        assertEquals(b, hof[11]);
        assertEquals(score, java.nio.ByteBuffer.wrap(hof, 40, 4).getInt());
        Phone.key(Phone.SOFT_R);
        Phone.exit();
        Phone.restart(GameOverTest.class, "afterRestart", "a=" + a, "b=" + b, "score=" + score);
    }

    /**
     * Row 0 must hold the two letters and the score, and row 1 must keep a score of 0.
     */
    static void checkTop(int a, int b, int score) {
        assertEquals(2, GameCanvas.hofNameLengths[0]);
        assertEquals(a, GameCanvas.hofNames[0][0]);
        assertEquals(b, GameCanvas.hofNames[0][1]);
        assertEquals(score, GameCanvas.hofScores[0]);
        assertEquals(0, GameCanvas.hofScores[1]);
    }

    /** After the restart: the hall of fame shows the new name and score on top. */
    public static void afterRestart() throws Exception {
        Phone.menu(2);
        Phone.state(Phone.HOF);
        // Integer.getInteger reads the -D values that restart passed to the new JVM.
        checkTop(Integer.getInteger("a"), Integer.getInteger("b"), Integer.getInteger("score"));
    }
}
