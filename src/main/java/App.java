/*
 * Drives the MIDlet lifecycle around a game canvas, letting AppStatus choose how to start and
 * destroy. Start state 0 builds the display and a new GameCanvas, and state 2 only reshows the
 * canvas. Every destroy path ends in destroyIfAllowed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {
    public static Display display;
    public static App instance;

    /**
     * Does nothing while AppStatus reports exiting; otherwise AppStatus is marked destroyed before
     * the platform is told.
     */
    public final void destroyIfAllowed() {
        if (!AppStatus.isExiting()) {
            AppStatus.markDestroyed();
            this.notifyDestroyed();
        }

    }

    /**
     * The unconditional flag is ignored, and the declared exception is never thrown from here.
     */
    public final void requestDestroy(boolean unconditional) throws MIDletStateChangeException {
        this.destroyIfAllowed();
    }

    public final void destroyQuietly(boolean unconditional) {
        try {
            this.requestDestroy(unconditional);
        } catch (MIDletStateChangeException e) {
        }

    }

    public void initDisplay() {
        instance = this;
        display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());
    }

    protected void startApp() throws MIDletStateChangeException {
        switch(AppStatus.startState(this)) {
        case 0:
            this.initDisplay();
            this.showCanvas();
            break;
        case 2:
            this.showCanvas();
        }

    }

    public final void showCanvas() {
        GameCanvas.instance.showNotify();
    }

    public void pauseApp() {
        this.notifyPaused();
    }

    /**
     * Runs the destroy request first, then asks AppStatus whether to refuse the destroy with
     * MIDletStateChangeException.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.requestDestroy(unconditional);
        if (AppStatus.isDestroyBlocked(unconditional)) {
            throw new MIDletStateChangeException();
        }
    }

    public static final void markFinished() {
        GameCanvas.shutdownRequested = true;
    }
}
