// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
// The game only asks for it and calls nothing on it.
package com.nokia.mid.ui;

public class DirectGraphics {
}
