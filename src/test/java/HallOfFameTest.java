/*
 * Boots with no ali_hof store and opens the hall of fame. It must differ from the menu and show
 * ten rows with the same default name length and a score of 0. Only the right soft key goes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hall of fame view: ten rows, the default ones when none is stored; back to the menu. */
public class HallOfFameTest {
    @Test
    public void viewListsTenRowsAndGoesBack() throws Exception {
        Phone.boot();
        assertNull(Phone.record("ali_hof"));
        java.awt.image.BufferedImage menu = Phone.screen();
        Phone.menu(2);
        Phone.state(Phone.HOF);
        assertFalse(Phone.same(menu, Phone.screen()));
        for (int i = 0; i < 10; i++) {
            assertTrue("row " + i + " has the default name", GameCanvas.hofNameLengths[i] > 0);
            assertEquals(GameCanvas.hofNameLengths[0], GameCanvas.hofNameLengths[i]);
            assertEquals(0, GameCanvas.hofScores[i]);
        }
        // Each of these keys is tried in turn, and none may leave the screen.
        Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SOFT_L);
        assertEquals("only the right soft key leaves", Phone.HOF, GameCanvas.currentState);
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.MENU);
    }
}
