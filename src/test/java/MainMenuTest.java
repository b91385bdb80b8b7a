/*
 * Steps the cursor right seven times from New game (1), then left seven times, checking that it
 * wraps between 6 and 1 and never lands on Continue (0) while no save exists. Items 2 to 5 are
 * then opened in turn, and the right soft key leads back from each.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Left/right go over the seven items of the main menu (no "Continue" without a save), select opens each. */
public class MainMenuTest {
    @Test
    public void leftRightSelect() throws Exception {
        Phone.boot();
        BufferedImage newGame = Phone.screen();
        int[] right = new int[7], left = new int[7];
        for (int i = 0; i < 7; i++) {
            Phone.key(Phone.RIGHT);
            right[i] = GameCanvas.cursor;
            if (i == 0) assertFalse("the shown item follows the cursor", Phone.same(newGame, Phone.screen()));
        }
        for (int i = 0; i < 7; i++) {
            Phone.key(Phone.LEFT);
            left[i] = GameCanvas.cursor;
        }
        // Right from 1 runs 2 to 6 and wraps to 1; left from 2 goes down and wraps from 1 to 6, so
        // item 0 is skipped both ways.
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, 1, 2}, right);
        assertArrayEquals(new int[] {1, 6, 5, 4, 3, 2, 1}, left);
        // screens[item - 2] pairs items 2 to 5 with the state each one opens.
        int[] screens = {Phone.HOF, Phone.OPTIONS, Phone.HELP, Phone.ABOUT};
        for (int item = 2; item <= 5; item++) {
            Phone.menu(item);
            Phone.state(screens[item - 2]);
            Phone.key(Phone.SOFT_R);
            Phone.state(Phone.MENU);
        }
    }
}
