import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet hidden and shown again by the emulator pauses the game; the left soft key resumes it. */
public class PauseTest {
    @Test
    public void hiddenAndShownPausesLeftSoftResumes() throws Exception {
        Phone.boot();
        Phone.newGame();
        GameCanvas canvas = GameCanvas.instance;
        Phone.hideAndShow();
        // After startApp the start screen can be in front again; select leaves it as boot does.
        if (Phone.shown() instanceof AdvertTorpedoLi) Phone.key(Phone.SELECT); // the start screen in front again
        Phone.until("the game shown again", () -> Phone.shown() instanceof GameCanvas && GameCanvas.instance.isShown());
        Phone.until("the pause", () -> GameCanvas.paused);
        // startApp must reuse the canvas, not make a new one.
        assertSame("no second canvas", canvas, GameCanvas.instance);
        int x = GameCanvas.playerX;
        Phone.press(Phone.RIGHT);
        // Half a second of holding; any running game would have moved the player.
        Thread.sleep(500);
        Phone.release(Phone.RIGHT);
        assertEquals("nothing moves while paused", x, GameCanvas.playerX);
        assertEquals(Phone.GAME, GameCanvas.currentState);
        Phone.key(Phone.SOFT_L);
        assertFalse(GameCanvas.paused);
        Phone.hold(Phone.RIGHT, 5);
        assertTrue("the game goes on", GameCanvas.playerX > x);
    }
}
