/*
 * Gathers the fonts and label texts the game draws as constants in one place.
 */
package app;

import javax.microedition.lcdui.Font;

/**
 * The fonts and labels that the game draws.
 */
public final class Strings {

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final String scoreLabel = "Score";
    public static final String targetLabel = "Target";
    /**
     * LevelSelect builds items as this label, a space and a number, and parses the number back by
     * this label's length, so a change here changes both.
     */
    public static final String levelLabel = "Level";
    public static final String levelCompleteTitle = "Level Complete";
    public static final String gameOverTitle = "Game Over";
    public static final String submitTitle = "Submit Score";
    public static final String submitMessage = "Send your score?";
}
