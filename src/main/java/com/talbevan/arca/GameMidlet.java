/*
 * Starts the game's MIDlet by showing a menu screen from the constructor; exit clears the display
 * through destroyApp before telling the host the application has ended.
 */
package com.talbevan.arca;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static Display display;
    public static GameScreen gameScreen;
    public static MenuScreen menuScreen;

    public GameMidlet() {
        display = Display.getDisplay(this);
        menuScreen = new MenuScreen(this);
        display.setCurrent(menuScreen);
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void exit() {
        // Runs before notifyDestroyed so the screen is cleared first.
        destroyApp(false);
        notifyDestroyed();
    }

    protected final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }
}
