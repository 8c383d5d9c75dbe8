// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// a MIDP Canvas that covers the whole screen, with the soft-key codes of Nokia phones.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
