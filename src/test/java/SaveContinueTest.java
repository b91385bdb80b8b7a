/*
 * Checks across a restart that leaving a game saves it and that Continue restores its level,
 * position, score and health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit during a game saves it; at the next start "Continue" loads the saved level and state. */
public class SaveContinueTest {
    @Test
    public void exitSavesContinueLoads() throws Exception {
        Phone.boot();
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 6);
        int x = GameCanvas.playerX, y = GameCanvas.playerY;
        Phone.key(Phone.SOFT_R);
        Phone.exit();
        // The first byte of the record holds the level.
        byte[] save = Phone.record("ali_save");
        assertNotNull("Exit saved the game", save);
        assertEquals("the saved level", 1, save[0]);
        // continues reads these values with Integer.getInteger, so each name=value pair must
        // become a system property in the restarted run.
        Phone.restart(SaveContinueTest.class, "continues", "x=" + x, "y=" + y, "score=" + GameCanvas.score,
                "health=" + GameCanvas.health);
    }

    /** After the restart. */
    public static void continues() throws Exception {
        assertEquals("\"Continue\" is offered first", 0, GameCanvas.cursor);
        // -1 means no menu item is skipped, unlike the 0 seen when there is no save.
        assertEquals(-1, GameCanvas.disabledMenuItem);
        Phone.key(Phone.SELECT);
        Phone.state(Phone.GAME);
        assertEquals(1, GameCanvas.level);
        assertEquals(Integer.getInteger("x").intValue(), GameCanvas.playerX);
        assertEquals(Integer.getInteger("y").intValue(), GameCanvas.playerY);
        assertEquals(Integer.getInteger("score").intValue(), GameCanvas.score);
        assertEquals(Integer.getInteger("health").intValue(), GameCanvas.health);
    }
}
