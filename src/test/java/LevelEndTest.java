/*
 * Fights through level 1 until play ends, then watches the status screen count the bonus into the
 * shown score. It goes on through the intro into level 2 with the score kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The exit ends the level; the status screen counts the bonus; the level intro; the next level. */
public class LevelEndTest {
    @Test
    public void exitStatusIntroNextLevel() throws Exception {
        Phone.boot();
        Phone.newGame();
        Phone.fightRight(() -> GameCanvas.currentState != Phone.GAME);
        Phone.state(Phone.STATUS);
        // Taken as STATUS appears, so the counting time below is measured from it.
        long shown = System.currentTimeMillis();
        assertEquals("the next level is counted", 2, GameCanvas.level);
        int score = GameCanvas.score, bonus = 0;
        for (short b : GameCanvas.bonusPoints) bonus += b;
        assertEquals("the bonus picked up at x 120", 40, GameCanvas.bonusPoints[6]);
        assertTrue(bonus > 0 && bonus <= score);
        assertEquals("counting starts at the level's start score", 0, GameCanvas.shownScore);
        // Counting ends when shownScore has climbed from 0 to the score and bonusTally is 0. It
        // must take at least 900 ms and leave every bonusPoints slot at 0.
        Phone.until("the bonus counted", () -> GameCanvas.shownScore == score && GameCanvas.bonusTally == 0);
        assertTrue("after a second's look", System.currentTimeMillis() - shown >= 900);
        for (short b : GameCanvas.bonusPoints) assertEquals(0, b);
        Phone.key(Phone.SOFT_R);
        Phone.enterLevel();
        assertEquals(2, GameCanvas.level);
        assertEquals(score, GameCanvas.score);
    }
}
