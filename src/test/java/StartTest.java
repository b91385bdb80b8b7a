/*
 * Follows the start-up from the ad screen to the main menu, checking the canvas's load steps and
 * screens, and that with no save Continue is disabled.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The ad screen, a key, the logo, the loading, the main menu without "Continue" when there is no save. */
public class StartTest {
    @Test
    public void adKeyLogoLoadingMenu() throws Exception {
        Phone.start();
        assertTrue("the ad screen comes first", Phone.shown() instanceof AdvertTorpedoLi);
        // No key has been pressed yet, so the game canvas must not exist.
        assertNull("the game has not started yet", GameCanvas.instance);
        Phone.key(Phone.SELECT);
        Phone.until("the game's canvas", () -> Phone.shown() instanceof GameCanvas);
        Phone.until("the logo", () -> GameCanvas.loadStep > 0);
        javax.microedition.lcdui.Image logo = GameCanvas.currentImage;
        BufferedImage logoScreen = Phone.screen();
        // Checks that the screenshot was taken while the logo was still up.
        assertSame("the logo is still shown", logo, GameCanvas.currentImage);
        Phone.until("the loading", () -> GameCanvas.loadStep > 12);
        Phone.state(Phone.MENU);
        assertNotSame("the menu's picture replaces the logo", logo, GameCanvas.currentImage);
        assertFalse(Phone.same(logoScreen, Phone.screen()));
        assertNull(Phone.record("ali_save"));
        // Index 0 is Continue, skipped for lack of a save, so the cursor starts on index 1.
        assertEquals("\"Continue\" is skipped", 0, GameCanvas.disabledMenuItem);
        assertEquals("the cursor starts on \"New game\"", 1, GameCanvas.cursor);
    }
}
