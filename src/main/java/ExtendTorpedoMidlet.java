/*
 * Shows an advert screen from AdvertTorpedoLi before the inherited game start, and remembers the
 * screen it displaces so startOriginApp can bring it back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtendTorpedoMidlet extends App {

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);

    public ExtendTorpedoMidlet() {
    }

    public void startApp() throws MIDletStateChangeException {
        Displayable startScreen = Display.getDisplay(this).getCurrent();
        // Once the advert itself has been recorded as the origin screen, every start goes straight
        // to the inherited game start.
        if (this.originCanvas != this.advSlip) {
            if (startScreen != null && this.originCanvas == null) {
                this.originCanvas = startScreen;
            }
            if (this.advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent( advSlip );
            } else {
                super.startApp();
            }
        } else {
            super.startApp();
        }
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    /**
     * This is set after advSlip is created, because field initializers run in source order before
     * the constructor body.
     */
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    /**
     * With no recorded screen, this starts the game and keeps reading the display until its
     * current screen is something other than the advert.
     */
    public void startOriginApp() throws MIDletStateChangeException {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            while (originCanvas == this.advSlip) {
                // 等待广告界面不再是当前界面.
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        if (!originCanvas.isShown()) {
            super.startApp(); // 如果主界面被别的界面覆盖时, 通过提示第2次进入来唤回到前台.
        }
    }

    public void destroyOriginApp() throws MIDletStateChangeException {
        this.destroyApp(true);
    }
}
