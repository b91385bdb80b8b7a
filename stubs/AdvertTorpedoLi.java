// Stand-in for the Torpedo ad SDK class AdvertTorpedoLi, which no registry serves.
// An empty start screen in front of the game: a key starts the game, the right soft key ends the MIDlet.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance;
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = (ExtendTorpedoMidlet) midlet;
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // startOriginApp() waits for the screen change that this (the key event) thread carries out.
    protected void keyPressed(final int keyCode) {
        new Thread() {
            public void run() {
                try {
                    if (keyCode == -7) {
                        midlet.destroyOriginApp();
                    } else {
                        midlet.startOriginApp();
                    }
                } catch (MIDletStateChangeException e) {
                }
            }
        }.start();
    }
}
