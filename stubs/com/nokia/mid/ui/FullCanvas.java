// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
// A Canvas over the whole screen. MicroEmulator already sends the Nokia key codes
// (left soft key -6, right soft key -7, select -5), so no key code is mapped here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
