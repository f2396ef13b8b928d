/*
 * Offers the top-level choices as an implicit List and builds the one LevelSelect, sharing the
 * same MIDlet and canvas. Choices are read by index, so the order of the strings in the
 * constructor and the branches in commandAction must match.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Play shows the game as it stands, Levels the level select, and Exit ends the MIDlet.
 */
public final class MainMenu extends List implements CommandListener {

    protected LevelSelect levelSelect;
    private GameMidlet midlet;
    private GameCanvas canvas;

    public MainMenu(GameMidlet midlet, GameCanvas canvas) {
        super("Blocks", List.IMPLICIT, new String[] {"Play", "Levels", "Exit"}, null);
        this.midlet = midlet;
        this.canvas = canvas;
        levelSelect = new LevelSelect(midlet, canvas);
        setCommandListener(this);
    }

    public void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        int choice = getSelectedIndex();
        if (choice == 0) {
            // Play only sets the canvas current and starts no level, so a game left earlier
            // carries on where it stood.
            Display.getDisplay(midlet).setCurrent(canvas);
        } else if (choice == 1) {
            Display.getDisplay(midlet).setCurrent(levelSelect);
        } else {
            // destroyApp stops the canvas timer before the platform is told the MIDlet is done.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}
