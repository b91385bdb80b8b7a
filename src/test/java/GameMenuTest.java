/*
 * Walks five ticks into level 1, opens the menu with the right soft key and picks its first item.
 * It then checks that position and score are unchanged and that the player still moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key in a game opens the main menu; "Continue" resumes the same game. */
public class GameMenuTest {
    @Test
    public void rightSoftToMenuContinueResumes() throws Exception {
        Phone.boot();
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 5);
        // Read after the walk, so equal values after Continue show that nothing was reset.
        int x = GameCanvas.playerX, y = GameCanvas.playerY, score = GameCanvas.score;
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.MENU);
        assertEquals("the cursor is on \"Continue\"", 0, GameCanvas.cursor);
        assertEquals("no item is skipped", -1, GameCanvas.disabledMenuItem);
        Phone.key(Phone.SELECT);
        Phone.state(Phone.GAME);
        assertEquals(1, GameCanvas.level);
        assertEquals(x, GameCanvas.playerX);
        assertEquals(y, GameCanvas.playerY);
        assertEquals(score, GameCanvas.score);
        Phone.hold(Phone.RIGHT, 5);
        assertTrue("the same game goes on", GameCanvas.playerX > x);
    }
}
