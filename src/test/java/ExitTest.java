/*
 * Boots to the main menu, exits through it, and checks AppStatus, the emulator's MIDlet context,
 * the live threads and the save record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** "Exit" in the main menu ends the MIDlet and the game's threads. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.boot();
        assertFalse("not exiting before Exit", AppStatus.isExiting());
        Phone.exit();
        assertTrue(AppStatus.isExiting());
        assertFalse(Phone.running());
        // Done only when no thread has a GameCanvas frame on its stack.
        Phone.until("the game's threads to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(s -> s.length > 0 && java.util.Arrays.stream(s).anyMatch(f -> f.getClassName().equals("GameCanvas"))));
        assertNull("nothing to continue", Phone.record("ali_save"));
    }
}
