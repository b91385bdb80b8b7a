/*
 * Starts a new game and checks that the level-0 intro moves within ten ticks and ends by itself at
 * the level intro. Level 1 is then entered with full health, and the player walks right.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** "New game" plays the level-0 intro by itself, then level 1 loads. */
public class NewGameTest {
    @Test
    public void introPlaysThenLevelOneLoads() throws Exception {
        Phone.boot();
        Phone.menu(1);
        Phone.state(Phone.GAME);
        assertEquals(0, GameCanvas.level);
        BufferedImage first = Phone.screen();
        Phone.ticks(10);
        assertFalse("the intro moves", Phone.same(first, Phone.screen()));
        // No key is pressed here; the 60 s limit gives the intro time to play out.
        Phone.until("the intro to end by itself", () -> GameCanvas.currentState == Phone.INTRO, 60000);
        assertEquals(1, GameCanvas.level);
        Phone.enterLevel();
        assertEquals(1, GameCanvas.level);
        assertEquals(100, GameCanvas.health);
        int x = GameCanvas.playerX;
        Phone.hold(Phone.RIGHT, 5);
        assertTrue("level 1 is played", GameCanvas.playerX > x);
    }
}
