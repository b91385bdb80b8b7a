/*
 * Opens help and holds DOWN until the scroll position reaches itemTotal, then holds UP until it is
 * back at 0. Each key is held half a second longer to show that the scroll stops at the bounds.
 * About is then opened and left.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The help text scrolls down and up within its length; "About" shows. */
public class HelpAboutTest {
    @Test
    public void helpScrollsAboutShows() throws Exception {
        Phone.boot();
        Phone.menu(4);
        Phone.state(Phone.HELP);
        // itemTotal is the last scroll position, so a value above 0 means there is something to
        // scroll.
        assertTrue("more help than a screen", GameCanvas.itemTotal > 0);
        BufferedImage top = Phone.screen();
        Phone.press(Phone.DOWN);
        Phone.until("the help to scroll to its end", () -> GameCanvas.cursor == GameCanvas.itemTotal);
        // The key stays down past the end, so the check below shows the cursor stops at itemTotal
        // instead of going beyond it.
        Thread.sleep(500);
        Phone.release(Phone.DOWN);
        assertEquals("it stops at the end", GameCanvas.itemTotal, GameCanvas.cursor);
        assertFalse(Phone.same(top, Phone.screen()));
        Phone.press(Phone.UP);
        Phone.until("the help to scroll back", () -> GameCanvas.cursor == 0);
        Thread.sleep(500);
        Phone.release(Phone.UP);
        assertEquals(0, GameCanvas.cursor);
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.MENU);
        BufferedImage menu = Phone.screen();
        Phone.menu(5);
        Phone.state(Phone.ABOUT);
        assertFalse(Phone.same(menu, Phone.screen()));
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.MENU);
    }
}
