// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry serves.
// Vibration goes to MIDP's Display.vibrate of the MIDlet that MicroEmulator runs.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DeviceControl {

    // MicroEmulator's MIDletBridge knows the running MIDlet. It is asked through the class loader of
    // MIDlet: a MIDlet started by class name sees an empty copy of MIDletBridge in its own loader.
    public static void startVibra(int frequency, long duration) {
        try {
            Object midlet = Class.forName("org.microemu.MIDletBridge", true, MIDlet.class.getClassLoader())
                    .getMethod("getCurrentMIDlet").invoke(null);
            Display.getDisplay((MIDlet) midlet).vibrate((int) duration);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
