import static org.junit.Assert.*;

import org.junit.Test;

/** Level 13's boss, shot down with weapon 3, ends the game: the game-completed screen. */
public class BossTest {
    @Test
    public void bossThenGameCompleted() throws Exception {
        Phone.boot();
        Phone.menu(3);
        Phone.keys(Phone.SELECT, Phone.SELECT, Phone.SOFT_R); // easy: the boss has 20 health
        Phone.newGame("026770"); // to level 13
        assertEquals(13, GameCanvas.level);
        assertEquals("the boss", 62, GameCanvas.entityTypes[0]);
        short[] health = (short[]) Phone.hidden("enemyHealth"), x = (short[]) Phone.hidden("entityX"),
                y = (short[]) Phone.hidden("entityY");
        byte[] states = (byte[]) Phone.hidden("enemyStates");
        // A one-element array so the watcher's lambda can write it; -1 means no hit has been seen
        // yet.
        int[] before = {-1}; // the boss's state when the first hit lands
        boolean[] flinched = {false};
        Thread watch = new Thread(() -> {
            // Spins until the first flinch. last holds the state from the previous pass, so when
            // the health drops, last is the state the boss was in before the hit.
            for (int last = -1; !flinched[0]; Thread.yield()) {
                int state = states[0]; // read before the health: the game lowers the health first
                if (before[0] < 0 && health[0] < 20) before[0] = last;
                flinched[0] = state == 2;
                last = state;
            }
        });
        // A daemon, so a watcher that never sees a flinch does not keep the JVM alive.
        watch.setDaemon(true);
        watch.start();
        Phone.type("0726260"); // invincible
        Phone.type("027670"); // every weapon
        long end = System.currentTimeMillis() + 90000;
        // Ninety seconds of firing at most before the test fails.
        while (health[0] > 0) {
            assertTrue("the boss still stands", System.currentTimeMillis() < end);
            if (Phone.hiddenInt("ammo", 3) == 0) Phone.type("027670"); // more ammo
            // The left soft key changes the weapon; at most five presses, so a weapon 3 never
            // reached cannot loop forever.
            for (int i = 0; i < 5 && Phone.hiddenInt("weapon") != 3; i++) Phone.key(Phone.SOFT_L);
            if ((x[0] < GameCanvas.playerX) != GameCanvas.facingLeft) // turn to the boss
                Phone.key(GameCanvas.facingLeft ? Phone.RIGHT : Phone.LEFT);
            if (y[0] == GameCanvas.playerY && states[0] == 0) Phone.key(Phone.SELECT); // on the floor, not mid-jump
            Phone.ticks(5);
        }
        // If the first hit landed in any state but 0, no flinch is expected.
        assertEquals("a hit the boss survives makes it flinch (state 2) only as it walks (state 0)", before[0] == 0, flinched[0]);
        Phone.until("the game completed", () -> GameCanvas.currentState == Phone.COMPLETED, 20000);
        assertEquals(14, GameCanvas.level);
        Phone.key(Phone.SOFT_R);
        Phone.state(Phone.HOF);
        assertNull("the game is over", Phone.record("ali_save"));
    }
}
