package app;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMidlet extends MIDlet {

    protected MainMenu menu;
    private GameCanvas canvas;

    /**
     * The first start loads the images, builds the canvas and the menus, prepares level 1 and
     * shows the main menu.
     */
    protected void startApp() throws MIDletStateChangeException {
        // The null check means a later startApp, such as after a pause, neither reloads the images
        // nor restarts the game.
        if (canvas == null) {
            try {
                Images.load();
            } catch (IOException e) {
                // A missing picture refuses the start rather than running without images.
                throw new MIDletStateChangeException(e.toString());
            }

            canvas = new GameCanvas(this);
            menu = new MainMenu(this, canvas);
            canvas.startLevel(1, 0);
            menu.show();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The canvas is null when startApp never got past loading the images.
        if (canvas != null) {
            canvas.stopTimer();
        }
    }
}
