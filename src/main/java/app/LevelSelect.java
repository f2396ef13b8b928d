/*
 * Shows the reached levels as an implicit List built from the unlocked flags, and starts the
 * chosen one on the game canvas. setLevels appends the labels and can store the flags through
 * LevelProgress, while commandAction reads the level number back out of the label text, so the
 * label format and the parse must agree.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

/**
 * Lists each level reached; choosing one starts it, and Back returns to the main menu.
 */
public final class LevelSelect extends List implements CommandListener {

    private GameMidlet midlet;
    private GameCanvas canvas;

    public LevelSelect(GameMidlet midlet, GameCanvas canvas) {
        super("Levels", List.IMPLICIT);
        this.midlet = midlet;
        this.canvas = canvas;
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * setLevels only appends, so reset has to run first or levels are listed twice.
     */
    public void reset() {
        deleteAll();
    }

    /**
     * Lists "Level N" for each unlocked level and, when save is set, stores the flags.
     */
    public void setLevels(boolean save, boolean[] unlocked) {
        for (int i = 0; i < unlocked.length; ++i) {
            if (unlocked[i]) {
                // Flag i is level i + 1, so flag 0 lists as "Level 1" and flag 1 as "Level 2".
                append(Strings.levelLabel + " " + (i + 1), null);
            }
        }

        if (save) {
            try {
                LevelProgress.save(unlocked);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command other than the list's own select, here Back, returns to the main menu.
        if (command != List.SELECT_COMMAND) {
            midlet.menu.show();
            return;
        }

        String item = getString(getSelectedIndex());
        // The label and its space are cut off, so "Level 12" gives 12; the level starts with a
        // score of 0.
        canvas.startLevel(Integer.parseInt(item.substring(Strings.levelLabel.length() + 1)), 0);
        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
