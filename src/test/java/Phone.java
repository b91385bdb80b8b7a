import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.UIFactory;

/**
 * The phone the tests hold: ExtendTorpedoMidlet run by MicroEmulator (headless, 240x320, the game's classes
 * from the system class loader, record stores in files under a fresh user.home), driven with the key codes
 * a Nokia sends and read through the game's public state, its record stores and the emulator's screen.
 * A restart is a second start in a fresh JVM on the same record stores.
 */
public final class Phone {
    /**
     * Key codes a Nokia sends. Digits need no constants: type sends each digit's char code, '0'
     * being 48.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    /** Game states (GameCanvas.currentState). */
    public static final int GAME = 112, MENU = 113, ABOUT = 114, OPTIONS = 115, HOF = 116, NAME = 117, HELP = 118,
            COMPLETED = 119, STATUS = 120, INTRO = 121;
    /** Durations the game vibrated for, through the emulator's device. */
    public static final List<Integer> vibrations = new Vector<>();
    /**
     * Set by start, once per JVM.
     */
    static MIDlet midlet;

    /**
     * Starts the MIDlet as a phone does: its start screen (the ad) is shown. This is Headless.main with the
     * same arguments, except for the device: a proxy of MicroEmulator's own that records Display.vibrate and
     * hands the Display an event dispatcher that survives a race of MicroEmulator 2.0.4 (EventDispatcher.put
     * merges into scheduledPaintEvent, which the event thread clears under another lock: the NPE it throws
     * now and then kills the game's repaint thread, and the game stops).
     */
    public static void start() throws Exception {
        // A restarted JVM gets phone.restart and user.home from restart, so it reuses the record
        // store files; only a first start makes a new home.
        if (System.getProperty("phone.restart") == null) {
            // A new directory under target for each start, so no record store carries over between
            // tests.
            File home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come through the running MIDlet's class, which the system class loader
            // loads.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        // The same arguments as Headless.main.
        emulator.initParams(new Vector<>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240",
                "320", "--rms", "file", "ExtendTorpedoMidlet")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        final Device device = DeviceFactory.getDevice();
        final UIFactory ui = device.getUIFactory();
        final UIFactory safeUi = (UIFactory) Proxy.newProxyInstance(UIFactory.class.getClassLoader(),
                new Class<?>[] {UIFactory.class}, (p, m, a) -> {
                    // Every call but createEventDispatcher goes straight to the real factory.
                    if (!m.getName().equals("createEventDispatcher")) return m.invoke(ui, a);
                    EventDispatcher d = new EventDispatcher() {
                        public void put(EventDispatcher.Event e) {
                            // Retries put after the race's NPE: tries 0 to 9 are caught, and an
                            // NPE on try 10, the eleventh, is thrown.
                            for (int i = 0;; i++)
                                try {
                                    super.put(e);
                                    return;
                                } catch (NullPointerException race) {
                                    if (i > 9) throw race;
                                }
                        }
                    };
                    // Started here under MicroEmulator's own thread name; a daemon so it never
                    // keeps the JVM alive.
                    Thread t = new Thread(d, EventDispatcher.EVENT_DISPATCHER_NAME);
                    t.setDaemon(true);
                    t.start();
                    return d;
                });
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, a) -> {
                    // Every vibrate duration is recorded before the call goes on; getUIFactory
                    // returns the patched factory.
                    if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
                    return m.getName().equals("getUIFactory") ? safeUi : m.invoke(device, a);
                }));
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the emulator runs the game's MIDlet", midlet instanceof ExtendTorpedoMidlet);
        until("the start screen", () -> shown() instanceof AdvertTorpedoLi);
    }

    /** Starts the MIDlet, leaves its start screen with a key and waits for the main menu. */
    public static void boot() throws Exception {
        start();
        key(SELECT);
        state(MENU);
    }

    public static DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        // Null once the MIDlet has been destroyed; callers that can run after that check for it.
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable shown() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** True while the emulator still runs the MIDlet (it has not been destroyed). */
    public static boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Waits until the event thread has handled everything sent to it so far. */
    public static void sync() throws Exception {
        DisplayAccess d = display();
        if (d == null) return;
        final boolean[] done = {false};
        // callSerially runs after the events queued before it, so done flips once they are
        // handled.
        d.getDisplay().callSerially(() -> done[0] = true);
        // Also ends if the MIDlet stops, since the queue then never runs.
        until("the event thread", () -> done[0] || !running());
    }

    public static void press(int code) throws Exception {
        // Assumes a running MIDlet; release checks, because a key can end it.
        display().keyPressed(code);
        sync();
    }

    public static void release(int code) throws Exception {
        DisplayAccess d = display();
        if (d != null) d.keyReleased(code);
        sync();
    }

    /** A short key press, as a thumb makes it. */
    public static void key(int code) throws Exception {
        press(code);
        // 70 ms down, then 30 ms before the next key.
        Thread.sleep(70);
        release(code);
        Thread.sleep(30);
    }

    public static void keys(int... codes) throws Exception {
        for (int c : codes) key(c);
    }

    /** Types digits on the number keys. */
    public static void type(String digits) throws Exception {
        // Each char is passed as its key code.
        for (char c : digits.toCharArray()) key(c);
    }

    /** Holds a key down for the given number of game ticks. */
    public static void hold(int code, int ticks) throws Exception {
        press(code);
        ticks(ticks);
        release(code);
    }

    /** Waits for the given number of in-game ticks, or for the game to leave its level. */
    public static void ticks(int n) throws Exception {
        // drawTick is the game's tick count; leaving GAME also ends the wait, so a level that ends
        // early does not time out.
        int end = GameCanvas.drawTick + n;
        until(n + " ticks", () -> GameCanvas.drawTick >= end || GameCanvas.currentState != GAME);
    }

    public static void until(String what, BooleanSupplier cond) throws Exception {
        until(what, cond, 30000);
    }

    public static void until(String what, BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what + " (state " + GameCanvas.currentState + ", level "
                        + GameCanvas.level + ")");
            // Polls every 2 ms.
            Thread.sleep(2);
        }
    }

    public static void state(int s) throws Exception {
        // A state counts only once no further state change or command is pending.
        until("state " + s, () -> GameCanvas.currentState == s && GameCanvas.pendingState == 0
                && GameCanvas.pendingCommand == 0);
    }

    /** In a menu screen: moves the main-menu cursor to the item and selects it. */
    public static void menu(int item) throws Exception {
        state(MENU);
        // At most seven presses, one round of the menu; the assert catches an item never reached,
        // such as 0 with no save.
        for (int i = 0; i < 7 && GameCanvas.cursor != item; i++) key(RIGHT);
        assertEquals("menu cursor", item, GameCanvas.cursor);
        key(SELECT);
    }

    /** On the level intro screen: waits until it takes the key, and goes on into the level. */
    public static void enterLevel() throws Exception {
        // Sixty seconds, room for intros that play before the level intro.
        until("the level intro", () -> GameCanvas.currentState == INTRO, 60000);
        state(INTRO);
        until("the level intro to end", () -> GameCanvas.runnerX > 155);
        key(SOFT_R);
        state(GAME);
    }

    /** From the main menu: a new game, its level-0 intro, and level 1; or cheat codes typed from level 0 on. */
    public static void newGame(String... cheats) throws Exception {
        menu(1);
        state(GAME);
        assertEquals(0, GameCanvas.level);
        // No cheats: level 1 is entered. Otherwise each code is typed in play, then the next level
        // intro is passed.
        if (cheats.length == 0) enterLevel();
        for (String code : cheats) {
            type(code);
            enterLevel();
        }
    }

    /** The cheat code that skips to the next level. */
    public static final String NEXT = "0538350";

    /** Walks right, hitting each living enemy that stands in the way, until done. */
    public static void fightRight(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        press(RIGHT);
        while (!done.getAsBoolean()) {
            assertTrue("fighting to the right in level " + GameCanvas.level, System.currentTimeMillis() < end);
            short[] x = (short[]) hidden("entityX"), health = (short[]) hidden("enemyHealth");
            for (int i = 0; i < x.length; i++)
                if (GameCanvas.entityTypes[i] >= 50 && health[i] > 0 && x[i] >= GameCanvas.playerX
                        && x[i] - GameCanvas.playerX < 30) {
                    // Stops, hits, gives the blow four ticks, walks on.
                    release(RIGHT);
                    key(SELECT);
                    ticks(4);
                    press(RIGHT);
                }
            Thread.sleep(5);
        }
        release(RIGHT);
    }

    /** Level 2: takes the teleporter at its start to the far side and walks into the pit there. */
    public static void pit() throws Exception {
        assertEquals(2, GameCanvas.level);
        int lives = hiddenInt("lives");
        press(RIGHT);
        until("the teleporter", () -> GameCanvas.playerX >= 150);
        release(RIGHT);
        // The star key, held two ticks, takes the teleporter.
        hold('*', 2);
        assertEquals("teleported", 1040, GameCanvas.playerX);
        press(RIGHT);
        // A fall shows as x dropping below 1000, or the level ending after the last life.
        until("a fall into the pit", () -> GameCanvas.playerX < 1000 || GameCanvas.currentState != GAME);
        release(RIGHT);
        assertTrue(hiddenInt("lives") < lives || GameCanvas.currentState != GAME);
    }

    /** What the phone's screen shows now. */
    public static BufferedImage screen() throws Exception {
        sync();
        NoUiDisplayComponent c = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) c.getDisplayImage()).getImage();
        // A copy, so frames drawn later do not change the image returned.
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    public static boolean same(BufferedImage a, BufferedImage b) {
        // Compares all 240x320 pixels.
        return Arrays.equals(a.getRGB(0, 0, 240, 320, null, 0, 240), b.getRGB(0, 0, 240, 320, null, 0, 240));
    }

    /** Record 1 of a record store of the MIDlet, or null if there is no such store. */
    public static byte[] record(String name) throws Exception {
        try {
            // false: a missing store is not created, it throws and gives null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    /** A field of the game that no public state shows. */
    public static Object hidden(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            // Reaches private fields; only static ones, as get is called with null.
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The hidden int field of the game, or element i of a hidden array. */
    public static int hiddenInt(String name, int... i) {
        Object v = hidden(name);
        // Array.getInt widens byte and short elements to int.
        return i.length == 0 ? ((Number) v).intValue() : java.lang.reflect.Array.getInt(v, i[0]);
    }

    /** The emulator hides the MIDlet (pauseApp) and shows it again (startApp), as a phone does around a call. */
    public static void hideAndShow() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        sync();
    }

    /** Exits the game from the main menu; the MIDlet ends. */
    public static void exit() throws Exception {
        state(MENU);
        // Exit is item 6; from item 1 one left press wraps to it, and the loop covers any other
        // start.
        key(LEFT);
        for (int i = 0; i < 7 && GameCanvas.cursor != 6; i++) key(LEFT);
        key(SELECT);
        until("the MIDlet to end", () -> !running());
    }

    /**
     * Starts the phone's MIDlet again in a fresh JVM on the same record stores, boots it to the main menu
     * and runs the static method of the test there; props go to its system properties.
     */
    public static void restart(Class<?> test, String method, String... props) throws Exception {
        String cp = "";
        // The classpath holds the code sources of the tests, the game, MicroEmulator, JUnit and
        // Hamcrest.
        for (Class<?> c : new Class<?>[] {Phone.class, GameCanvas.class, Common.class, Assert.class,
                org.hamcrest.Matcher.class})
            cp += new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator;
        List<String> cmd = new Vector<>();
        // The child runs on the same Java as this JVM.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djava.awt.headless=true");
        // Keeps the child's start from making a new home, so it opens the same record stores.
        cmd.add("-Dphone.restart=1");
        cmd.add("-Duser.home=" + System.getProperty("user.home"));
        for (String p : props) cmd.add("-D" + p);
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add("Phone");
        cmd.add(test.getName());
        cmd.add(method);
        // The child's output goes to restart.log; its last 4000 characters go into the failure
        // message.
        File log = new File(System.getProperty("user.home"), "restart.log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        boolean done = p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS);
        // After 120 seconds the child is killed and the restart counts as failed.
        if (!done) p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()));
        assertTrue("after the restart:\n" + out.substring(Math.max(0, out.length() - 4000)), done && p.exitValue() == 0);
    }

    /** The restarted phone: boots to the main menu and runs args[0].args[1](). */
    public static void main(String[] args) {
        int rc = 1;
        try {
            boot();
            // A failure inside the test comes wrapped in InvocationTargetException; its cause is
            // printed.
            Class.forName(args[0]).getMethod(args[1]).invoke(null);
            rc = 0;
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace(System.out);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.out.flush();
        // Exit code 0 only if the method returned; System.exit also ends the emulator's remaining
        // threads.
        System.exit(rc);
    }
}
