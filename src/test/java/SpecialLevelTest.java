/*
 * Sets easy, starts level 5 and waits with no input for it to end, then checks that level 6
 * follows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The special level 5 ends on its timer (easy: 600 ticks of 60 ms), with no key pressed. */
public class SpecialLevelTest {
    @Test
    public void levelFiveEndsOnItsTimer() throws Exception {
        Phone.boot();
        Phone.menu(3);
        Phone.keys(Phone.SELECT, Phone.SELECT, Phone.SOFT_R);
        assertEquals("easy", 0, GameCanvas.difficultyOption);
        Phone.newGame(Phone.NEXT, Phone.NEXT, Phone.NEXT, Phone.NEXT, Phone.NEXT);
        assertEquals(5, GameCanvas.level);
        long start = System.currentTimeMillis();
        Phone.until("the end of level 5", () -> GameCanvas.currentState != Phone.GAME, 90000);
        // 600 ticks of 60 ms come to 36000 ms; 35000 leaves a second of slack for timing.
        assertTrue("it took the timer", System.currentTimeMillis() - start >= 35000);
        Phone.state(Phone.STATUS);
        // The level count already reads 6 on the status screen, before the level is entered.
        assertEquals(6, GameCanvas.level);
        Phone.key(Phone.SOFT_R);
        Phone.enterLevel();
        assertEquals(6, GameCanvas.level);
    }
}
