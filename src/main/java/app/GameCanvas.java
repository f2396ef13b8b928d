/*
 * A J2ME canvas that runs a timed block game. A grid of rows + 1 by cols blocks rises from the
 * bottom. The player aims a block at a column with keys or taps and drops it, and the landed cell
 * is handed to Dropper.checkMatches. Blocks whose alive flag is false are animated with sprites
 * while Dropper.clearing is set, then removed, and the columns are compacted. Game state moves on
 * in paint, and only when frameCount differs from the frame last painted; startTimer schedules a
 * GameTickTask every tickMillis. Score, level, running and the grid size are static, so they are
 * shared across instances.
 */
package app;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Ads;

public final class GameCanvas extends Canvas {

    private ScoreSubmitter scoreSubmitter;
    /**
     * Indexed [row][col] with row 0 at the bottom: scrollRows places row 0 lowest on screen, and
     * row rows, the extra top row, is the one the game-over check tests. Blocks leave play by
     * being set to null.
     */
    protected Block[][] grid;
    /**
     * The block the player aims and drops. It is drawn at columnOffset + leftMargin and replaced
     * on the paint after spawnNext is set.
     */
    private Block current;
    private Block spawned;
    protected Overlay overlay;
    /**
     * One clear animation per block type, indexed by Block.type, each a strip cut into animFrames
     * frames of equal width.
     */
    private Sprite[] sprites;
    protected GameMidlet midlet;
    private Random random;
    /**
     * Set when a block reaches its cell; settleBlock runs the match check only while it is set,
     * and always clears it.
     */
    private static boolean landed;
    /**
     * Cleared when a level ends by a win, a time-out or a full column; most input and every
     * per-frame change is gated on it.
     */
    public static boolean running;
    /**
     * Consumed by paint during the clear animation: one sound effect plays if sound is enabled,
     * and the flag is reset.
     */
    public static boolean clearSoundPending = false;
    /**
     * Set by paint once the win dialog shows. startLevel reads it for the bonus and the speed-up
     * before resetGame clears it.
     */
    private static boolean levelCleared = false;
    /**
     * Set by the replay button; startLevel then restores the score saved for that level instead of
     * advancing.
     */
    private static boolean replaying = false;
    /**
     * True while current falls. Column moves are refused, and paint draws the fall through
     * dropCurrent.
     */
    private boolean dropping;
    private boolean spawnNext;
    /**
     * Set on the paint that ends the clear animation. On that paint dead blocks are removed and
     * live blocks do not climb.
     */
    private boolean flashing;
    private boolean won;
    private boolean timedOut;
    /**
     * Changed only by resetGame and setFrameCount; paint compares it with paintedFrame.
     */
    private int frameCount;
    /**
     * The frame the last paint counted. A repaint within the same frame, after a key press or a
     * tap, moves neither the clock nor the blocks.
     */
    private int paintedFrame = -1;
    /**
     * True on the first paint after frameCount changed. It gates row pushes, climbing and the
     * countdown, so extra repaints do not speed up the game.
     */
    private boolean newFrame;
    /**
     * Rows pushed since the last reset, compared with warmupRows.
     */
    private int rowsPushed;
    private int topMargin = 30;
    private int leftMargin = 30;
    private int rightMargin = 30;
    private int warmupRows = 4;
    protected static int rows = 8;
    protected static int cols = 6;
    private int animFrames = 4;
    private int bottomMargin = 32;
    /**
     * Frame of the clear animation shown on the next paint, from 0 to animFrames - 1.
     */
    private int animFrame = 0;
    /**
     * Pixel offset of the aimed column from leftMargin, kept to multiples of blockWidth; the
     * column index is columnOffset / blockWidth.
     */
    private int columnOffset = 0;
    /**
     * With landCol, the cell of the last placed or moved block. It is handed to settleBlock for
     * the match check and reset to 0 after it.
     */
    private int landRow = 0;
    private int landCol = 0;
    /**
     * Next x for a block made by scrollRows, stepped by blockWidth and wrapped to 0 at the right
     * margin.
     */
    private int spawnX = 0;
    private int spawnY = getHeight();
    /**
     * Period of the game timer in milliseconds. The countdown steps once every 1000 / tickMillis
     * counted frames, which is 10 frames for 100.
     */
    private int tickMillis = 100;
    private SoundSettings soundSettings;
    private MusicPlayer musicPlayer;
    private Dropper dropper;
    /**
     * Cell size in pixels, taken from the first block image, so Images must be loaded before the
     * canvas is built.
     */
    private int blockWidth = Images.blocks[0].getWidth();
    private int blockHeight = Images.blocks[0].getHeight();
    /**
     * Clock time left in seconds, recomputed on each paint from minutes and seconds.
     */
    private int remainingSeconds = 120;
    /**
     * With seconds, the countdown shown as 00:0m:ss; startLevel resets it to 2:00.
     */
    private int minutes = 2;
    private int seconds = 0;
    /**
     * Score a level must reach to be won; startLevel raises it for each next level.
     */
    protected static int targetScore = 2000;
    protected static int score = 0;
    /**
     * Frames per pixel of climb, so a larger value is slower. It is lowered by one per cleared
     * level, down to 3.
     */
    private int speedDelay = 30;
    private int elapsedSeconds = 0;
    /**
     * Score held when each of the 120 levels was started, at index level - 1, so a replay can
     * restart from it.
     */
    private int[] levelScores;
    /**
     * Unlock flags passed to the level selector: a copy of LevelProgress.unlocked with the current
     * level also set.
     */
    private boolean[] levelUnlocked;
    /**
     * Full length of a level in seconds, used with remainingSeconds to get the time spent.
     */
    private int levelSeconds = 120;
    /**
     * One-based level number, capped at 120 by startLevel.
     */
    private static int level = 1;
    /**
     * Records whether the aimed column's top cell was empty on the last paint of a drop;
     * compactColumns and the game-over check read it.
     */
    private boolean topClear = false;
    /**
     * Pause-menu entry chosen by keys, cycling from 0 to 2 to match menuAction's actions.
     */
    private int menuIndex = 0;
    /**
     * Set when the pause key is pressed after the game stopped; it replaces the result dialogs
     * with the submit dialog.
     */
    private boolean inMenu = false;
    /**
     * Pause menu visible. Opening it stops the timer, so no frames pass.
     */
    private boolean menuOpen = false;
    private Timer timer;
    private int adCounter = 0;

    /**
     * Each sprite frame is the animation image width divided by animFrames, so an image 160 wide
     * gives 40-pixel frames. grid gets one more row than rows for the top row.
     */
    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        scoreSubmitter = new ScoreSubmitter(this);
        soundSettings = new SoundSettings(this);
        musicPlayer = new MusicPlayer(this);
        random = new Random();
        dropper = new Dropper(this);
        grid = new Block[rows + 1][cols];
        sprites = new Sprite[4];
        overlay = new Overlay(this);
        levelScores = new int[120];
        levelUnlocked = new boolean[120];

        for (int i = 0; i < 4; ++i) {
            sprites[i] = new Sprite(Images.blockAnimations[i], Images.blockAnimations[i].getWidth() / animFrames,
                    Images.blockAnimations[i].getHeight());
        }

    }

    /**
     * Returns the board to a fresh start without touching score, level, targetScore or speedDelay,
     * which startLevel owns. current is built here, but spawnNext is also set, so paint replaces
     * it on the next paint. The timer is created only if none is running.
     */
    protected final void resetGame() {
        System.gc();
        landed = false;
        dropping = false;
        won = false;
        timedOut = false;
        levelCleared = false;
        replaying = false;
        spawnNext = true;
        menuOpen = false;
        inMenu = false;
        frameCount = 0;
        rowsPushed = 0;
        columnOffset = 0;
        landRow = 0;
        landCol = 0;
        spawnX = blockWidth;
        rowsPushed = 0;
        current = new Block(this, randomBlockType(), randomBlockImage(), columnOffset + leftMargin, topMargin);
        if (SoundSettings.enabled) {
            musicPlayer.playMusic();
        }

        // Clearing includes the top row; the next warmupRows paints refill the bottom.
        for (int row = 0; row <= rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                grid[row][col] = null;
            }
        }

        // A press flag left set would otherwise open an ad on the next pointer release.
        Ads.setTopPressed(false);
        Ads.setBottomPressed(false);
        running = true;
        startTimer();
    }

    /**
     * The order matters: the bonus and speed-up read levelCleared, replaying and remainingSeconds
     * from the level just ended, and resetGame, called last, clears them. A levelIndex above 120
     * is stored as 120.
     */
    public final void startLevel(int levelIndex, int score) {
        level = levelIndex;
        this.score = score;
        if (level >= 120) {
            level = 120;
        }

        midlet.menu.levelSelect.reset();

        for (int i = 0; i < LevelProgress.unlocked.length; ++i) {
            levelUnlocked[i] = LevelProgress.unlocked[i];
        }

        levelUnlocked[level - 1] = true;
        midlet.menu.levelSelect.setLevels(true, levelUnlocked);
        // Saves the score a level starts with, so a later replay can restore it. Replays do not
        // overwrite it.
        if (levelIndex > 0 && !replaying) {
            levelScores[level - 1] = score;
        }

        // bonus for a cleared level, based on the seconds used
        int usedSeconds;
        // The bonus is twice the seconds used plus 50 per level. For example, 80 of 120 seconds
        // used on level 3 adds 160 + 150 = 310. It needs more than 1000 points, a level above 1
        // and a real clear, not a replay.
        if (this.score > 1000 && level > 1 && levelCleared && !replaying
                && (usedSeconds = levelSeconds - remainingSeconds) > 0) {
            this.score += (usedSeconds << 1) + level * 50;
        }

        if (levelCleared && !replaying) {
            // Each cleared level lowers speedDelay by one, never below 3, so blocks climb faster,
            // and raises targetScore.
            if (speedDelay > 3) {
                --speedDelay;
                System.out.println("speedDelay" + speedDelay);
            }
            // For example, 3000 points entering level 4 set the target to 3000 + 2000 + 80 = 5080.
            targetScore = this.score + 2000 + level * 20;
        } else if (replaying && level > 1) {
            // Replaying a later level restarts from its saved starting score, with a target 2000
            // above it.
            this.score = levelScores[level - 1];
            targetScore = this.score + 2000;
            replaying = false;
            System.out.println("replay Score");
        } else if (level == 1 && replaying) {
            // Replaying level 1 restarts from zero with the first target.
            levelScores[0] = 0;
            this.score = 0;
            targetScore = 2000;
        }

        minutes = 2;
        seconds = 0;
        resetGame();
    }

    /**
     * Runs the match check for the last landed cell, then forgets that cell. The check is skipped
     * when the cell is empty, nothing has landed or the game has stopped.
     */
    private void settleBlock() {
        if (grid[landRow][landCol] != null && landed && running) {
            dropper.checkMatches(grid[landRow][landCol].type, grid[landRow][landCol].imageIndex,
                    landRow, landCol);
            landRow = 0;
            landCol = 0;
        }

        landed = false;
    }

    /**
     * Uniform over the block images. randomBlockImage draws separately, so the type and image
     * index passed to Block can differ.
     */
    private int randomBlockType() {
        return this.random.nextInt(Images.blocks.length);
    }

    private int randomBlockImage() {
        return this.random.nextInt(Images.blocks.length);
    }

    /**
     * Each paint draws the frame, and when newFrame is true it also moves the game on, so a
     * repaint from input draws without moving the clock, the rows or the climb. Dropping and
     * clearing advance on every paint. The footer, countdown and dialogs come after the try, so
     * they still run if the board part throws.
     */
    protected final void paint(Graphics graphics) {
        newFrame = frameCount != paintedFrame;
        paintedFrame = frameCount;
        try {
            graphics.setFont(Strings.font);
            graphics.setColor(3355443);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (Images.background != null) {
                graphics.drawImage(Images.background, this.getWidth() / 2, this.getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            graphics.setColor(16777215);
            // dropCurrent sets spawnNext after a landing, so the next block appears at its start
            // height in the aimed column.
            if (spawnNext) {
                current = new Block(this, randomBlockType(), randomBlockImage(), columnOffset + leftMargin, topMargin);
                spawnNext = false;
            }

            // While aiming, the block is drawn at its own y in the current column; during a drop
            // the code below draws it instead.
            if (!dropping && running) {
                graphics.drawImage(current.image, columnOffset + leftMargin, current.y, Graphics.TOP | Graphics.LEFT);
            }

            // A new bottom row is pushed in once every blockHeight * speedDelay frames, which is
            // when the rising blocks have climbed one full block, since they climb 1 pixel every
            // speedDelay frames. For example, blockHeight 20 and speedDelay 30 give a new row
            // every 600 frames. The first warmupRows paints after a reset each add a row anyway,
            // so a level starts with 4 filled rows.
            if (rowsPushed < warmupRows || newFrame && frameCount % (blockHeight * speedDelay) == 0) {
                this.scrollRows();
                ++rowsPushed;
            }

            int row;
            int col;
            // If the aimed column already fills the top row, the block is drawn resting above that
            // block and never placed. topClear records which case held, for compactColumns and the
            // game-over check.
            if (dropping) {
                if (grid[rows][columnOffset / blockWidth] != null) {
                    topClear = false;
                    graphics.drawImage(current.image, columnOffset + leftMargin,
                            grid[rows][columnOffset / blockWidth].y - blockHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    topClear = true;
                    this.dropCurrent(graphics);
                }
            }

            // The clear animation shows one sprite frame per paint for each block whose alive flag
            // is false. It lasts animFrames paints, 4 here, then ends clearing and sets flashing.
            if (Dropper.clearing) {
                for (row = 0; row < rows; ++row) {
                    for (col = 0; col < cols; ++col) {
                        try {
                            if (grid[row][col] != null && !grid[row][col].alive) {
                                sprites[grid[row][col].type].setRefPixelPosition(grid[row][col].x,
                                        grid[row][col].y);
                                sprites[grid[row][col].type].setFrame(animFrame);
                                sprites[grid[row][col].type].paint(graphics);
                            }

                            // Checked inside the cell loop but reset at once, so the effect plays
                            // once per pending flag, not once per cell.
                            if (clearSoundPending && SoundSettings.enabled) {
                                musicPlayer.stopEffect();
                                musicPlayer.playEffect(1);
                                clearSoundPending = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("Error");
                        }
                    }
                }

                if (animFrame < animFrames - 1) {
                    ++animFrame;
                } else {
                    Dropper.clearing = false;
                    animFrame = 0;
                    flashing = true;
                }
            }

            // Removal covers rows 0 to rows - 1; the top row is not swept here.
            if (!Dropper.clearing && flashing) {
                for (row = 0; row < rows; ++row) {
                    for (col = 0; col < cols; ++col) {
                        if (grid[row][col] != null && !grid[row][col].alive) {
                            grid[row][col] = null;
                        }
                    }
                }
            }

            // Live blocks are drawn after removal. Compaction then closes the gaps once the
            // animation is over, and flashing is cleared so climbing resumes on the next frame.
            this.drawAliveBlocks(graphics);
            if (!Dropper.clearing) {
                this.compactColumns();
                flashing = false;
            }

            graphics.setColor(16777215);
            graphics.drawString(Strings.scoreLabel + ": " + score, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Strings.targetLabel + ": " + targetScore, getWidth() - Strings.targetLabel.length() - 10, 0,
                    Graphics.TOP | Graphics.RIGHT);
            // Seconds under 10 get a leading zero, so 1 minute 5 seconds reads 00:01:05.
            if (seconds >= 10) {
                graphics.drawString("00:0" + minutes + ":" + seconds, getWidth() / 2 - blockWidth / 2, topMargin / 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString("00:0" + minutes + ":" + 0 + seconds, getWidth() / 2 - blockWidth / 2, topMargin / 2,
                        Graphics.TOP | Graphics.LEFT);
            }

            if (Dropper.clearing && running) {
                overlay.paint(graphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        graphics.drawImage(Images.footer, leftMargin, getHeight() - bottomMargin, Graphics.TOP | Graphics.LEFT);
        // With tickMillis 100 the clock steps every 10 counted frames and stops at 0:00. For
        // example, 2:00 steps to 1:59 by setting seconds to 59 and lowering minutes.
        if (newFrame && frameCount % (1000 / tickMillis) == 0 && running) {
            ++elapsedSeconds;
            if (minutes >= 0 && (minutes != 0 || seconds != 0)) {
                if (seconds == 0) {
                    seconds = 59;
                    --minutes;
                } else {
                    --seconds;
                }
            }
        }

        // won is not cleared here, only by resetGame, so the win dialog stays until a level
        // starts.
        if (score >= targetScore) {
            won = true;
        }

        remainingSeconds = minutes * 60 + seconds;
        // A time-out needs the clock at 0:00 with the score still short of the target; a win on
        // the same paint leaves timedOut unset.
        if (remainingSeconds == 0 && targetScore > score) {
            timedOut = true;
        }

        String title;
        String label;
        // The win dialog has replay, next and home buttons along its bottom edge, at left, centre
        // and right, and pointerReleased tests the same rectangles. Showing it marks the level
        // cleared and stops the game.
        if (won && !inMenu) {
            title = Strings.levelCompleteTitle;
            label = Strings.levelLabel;
            graphics.drawImage(Images.shade, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.dialog, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString(title, getWidth() / 2 - Strings.font.stringWidth(title) / 2,
                    getHeight() / 2 - Strings.titleFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString(label + ": " + level, getWidth() / 2 - Strings.font.stringWidth(label) / 2,
                    getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.replayButton, getWidth() / 2 - Images.dialog.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(Images.nextButton, getWidth() / 2 - Images.nextButton.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(Images.homeButton, getWidth() / 2 + Images.dialog.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);
            levelCleared = true;
            running = false;
        }

        // Shown instead of the win dialog once the pause key is pressed after the game stopped.
        // Its two buttons lead to the submit and continue key codes.
        if (won && inMenu) {
            title = Strings.submitTitle;
            label = Strings.submitMessage;
            graphics.drawImage(Images.shade, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.dialog, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString(title, getWidth() / 2 - Strings.font.stringWidth(title) / 2,
                    getHeight() / 2 - Strings.titleFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString(label, getWidth() / 2 - Strings.font.stringWidth(label) / 2, getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.submitButton, getWidth() / 2 - Images.dialog.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(Images.continueButton, getWidth() / 2 + Images.dialog.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Shows the time-out dialog with replay and home buttons and stops the game. levelCleared
        // stays false, so home goes to the main menu.
        if (timedOut) {
            title = Strings.gameOverTitle;
            graphics.setColor(0);
            graphics.drawImage(Images.shade, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.dialog, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString(title, getWidth() / 2 - Strings.font.stringWidth(title) / 2,
                    getHeight() / 2 - Strings.titleFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.replayButton, getWidth() / 2 - Images.dialog.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(Images.homeButton, getWidth() / 2 + Images.dialog.getWidth() / 2,
                    getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);
            running = false;
        }

        graphics.setColor(0, 255, 255);
        // The menu button sits at the bottom right, just above the bottom ad band.
        if (running && !menuOpen) {
            graphics.drawImage(Images.menuButton, getWidth(),
                    getHeight() - Ads.bottomHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Draws three icons in one row. iconsX divides first: width 240 with 40-pixel icons gives
        // 180 / 40 = 4, times 3, plus 10 = 22, so the icons start at 32, 72 and 112. With sound
        // on, slot 1 shows menuIcons[3] instead.
        if (running && menuOpen) {
            graphics.drawImage(Images.shade, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Images.menuButton, getWidth(),
                    getHeight() - Ads.bottomHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(Images.dialog, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            int iconsX;
            if (SoundSettings.enabled) {
                iconsX = (getWidth() - 60) / Images.menuIcons[0].getWidth() * 3 + 10;

                for (int icon = 0; icon < 3; ++icon) {
                    if (icon == 1) {
                        // sound toggle shows its "on" icon
                        graphics.drawImage(Images.menuIcons[3],
                                iconsX + Images.menuIcons[3].getWidth() + 10,
                                getHeight() / 2 - Images.menuIcons[3].getHeight() / 2,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(Images.menuIcons[icon],
                                iconsX + Images.menuIcons[0].getWidth() * icon + 10,
                                getHeight() / 2 - Images.menuIcons[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                iconsX = (getWidth() - 60) / Images.menuIcons[0].getWidth() * 3 + 10;

                for (int icon = 0; icon < 3; ++icon) {
                    graphics.drawImage(Images.menuIcons[icon],
                            iconsX + Images.menuIcons[0].getWidth() * icon + 10,
                            getHeight() / 2 - Images.menuIcons[0].getHeight() / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // With the menu open both ad bands are painted, otherwise only the bottom one. The clip is
        // set to the full screen before and after, so earlier and later drawing are not limited by
        // it.
        if (running && menuOpen) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            Ads.setBounds(getWidth(), getHeight(), 2, getHeight() - 2);
            Ads.setColor(11904578);
            Ads.paintTop(graphics);
            Ads.paintBottom(graphics);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }

        if (running && !menuOpen) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            Ads.setBounds(getWidth(), getHeight(), 2, getHeight() - 2);
            Ads.setColor(11904578);
            Ads.paintBottom(graphics);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }

        // game over when a column reaches the top
        for (int col = 0; col < cols; ++col) {
            // A filled top-row cell ends the game if that block has climbed above topMargin +
            // blockHeight, or if the last drop found its column full. The check is skipped after a
            // win, during the clear animation and in the submit dialog. The dialog is drawn once
            // for each such column.
            if (grid[rows][col] != null && (grid[rows][col].y < topMargin + blockHeight || !topClear)
                    && !levelCleared && !Dropper.clearing && !inMenu) {
                label = Strings.gameOverTitle;
                graphics.setColor(0);
                graphics.drawImage(Images.dialog, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawString(label, getWidth() / 2 - Strings.font.stringWidth(label) / 2,
                        getHeight() / 2 - Strings.titleFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Images.replayButton, getWidth() / 2 - Images.dialog.getWidth() / 2,
                        getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(Images.homeButton, getWidth() / 2 + Images.dialog.getWidth() / 2,
                        getHeight() / 2 + Images.dialog.getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);
                running = false;
            }
        }

    }

    /**
     * Presses only mark ad bands and move the aimed column; button actions wait for
     * pointerReleased. Column moves need the menu closed, no drop in progress, and y between
     * topMargin and the bottom ad band.
     */
    protected final void pointerPressed(int x, int y) {
        if (running && menuOpen) {
            if (y > 0 && y < Ads.topHeight()) {
                if (Ads.hasTopAd()) {
                    Ads.setTopPressed(true);
                    Ads.setBottomPressed(false);
                }
            } else if (y > getHeight() - Ads.bottomHeight() && y < getHeight()) {
                if (Ads.hasBottomAd()) {
                    Ads.setBottomPressed(true);
                    Ads.setTopPressed(false);
                }
            }

            repaint();
        } else if (running && !menuOpen && y > getHeight() - Ads.bottomHeight()
                && y < getHeight()) {
            if (Ads.hasBottomAd()) {
                Ads.setBottomPressed(true);
                Ads.setTopPressed(false);
            }

            repaint();
        }

        // A tap left of the aimed column steps left until x falls inside a column. For example,
        // blockWidth 40, leftMargin 30, columnOffset 120 and x 75 step to 80, then 40, whose
        // column spans 70 to 110.
        if (!menuOpen && x > leftMargin && x < columnOffset + leftMargin
                && y >= topMargin && y <= getHeight() - Ads.bottomHeight()
                && !dropping) {
            while (x > leftMargin) {
                if (x >= columnOffset + leftMargin) {
                    return;
                }

                columnOffset -= blockWidth;
            }
        } else if (!menuOpen && x >= columnOffset + leftMargin + blockWidth
                && x < getWidth() - rightMargin && y >= topMargin
                && y <= getHeight() - Ads.bottomHeight()
                && !dropping) {
            // A tap right of the current column steps right until x falls inside the column,
            // reaches the right margin or the last column. For example, blockWidth 40, leftMargin
            // 30, columnOffset 0 and x 115 end at offset 80, a column spanning 110 to 150.
            while (x >= columnOffset + leftMargin + blockWidth
                    && x < getWidth() - rightMargin && columnOffset < (cols - 1) * blockWidth) {
                columnOffset += blockWidth;
            }
        }

    }

    /**
     * Releasing completes an ad press begun in pointerPressed; then the first matching button
     * rectangle wins. Dialog buttons respond only while the game is stopped, and inMenu chooses
     * between the result dialogs and the submit dialog.
     */
    protected final void pointerReleased(int x, int y) {
        if (running && !menuOpen) {
            if (Ads.bottomPressed) {
                Ads.openBottomAd();
                Ads.setBottomPressed(false);
            } else {
                Ads.setTopPressed(false);
                Ads.setBottomPressed(false);
            }
        } else if (running && menuOpen) {
            if (Ads.topPressed) {
                Ads.openTopAd();
                Ads.setTopPressed(false);
            } else if (Ads.bottomPressed) {
                Ads.openBottomAd();
                Ads.setBottomPressed(false);
            } else {
                Ads.setTopPressed(false);
                Ads.setBottomPressed(false);
            }
        }

        // A tap in this band drops the block through keyPressed, so the same drop rules apply.
        if (running && x >= columnOffset + blockWidth
                && x <= columnOffset + 2 * blockWidth && y >= topMargin
                && y <= getHeight() - Ads.bottomHeight()) {
            this.keyPressed(-2);
        } else if (running && x >= getWidth() - Images.menuButton.getWidth()
                && x <= getWidth()
                && y >= getHeight() - Ads.bottomHeight()
                - Images.menuButton.getHeight() && y <= getHeight() - Ads.bottomHeight()) {
            this.keyPressed(-7);
        } else if (!running && !inMenu && x > getWidth() / 2 - Images.dialog.getWidth() / 2
                && x <= getWidth() / 2 - Images.dialog.getWidth() / 2 + Images.replayButton.getWidth()
                && y < getHeight() / 2 + Images.dialog.getHeight() / 2
                && y >= getHeight() / 2 + Images.dialog.getHeight() / 2 - Images.replayButton.getHeight()) {
            // Replay restarts the same level. Because replaying is set, startLevel swaps in the
            // saved starting score.
            replaying = true;
            this.startLevel(level, score);
            System.out.println("Same Level"
                    + (getWidth() / 2 - Images.dialog.getWidth() / 2 + Images.replayButton.getWidth()
                    - (getWidth() / 2 - Images.dialog.getWidth() / 2)));
        } else if (!running && !inMenu && levelCleared && x > getWidth() / 2 - Images.nextButton.getWidth() / 2
                && x <= getWidth() / 2 + Images.nextButton.getWidth() / 2
                && y < getHeight() / 2 + Images.dialog.getHeight() / 2
                && y >= getHeight() / 2 + Images.dialog.getHeight() / 2 - Images.nextButton.getHeight()) {
            System.out.println("nextLevel");
            // Next starts level + 1; this button counts only when the level was cleared.
            this.startLevel(level + 1, score);
        } else if (!running && !inMenu && x > getWidth() / 2 + Images.dialog.getWidth() / 2
                - Images.homeButton.getWidth() && x <= getWidth() / 2 + Images.dialog.getWidth() / 2
                && y < getHeight() / 2 + Images.dialog.getHeight() / 2
                && y >= getHeight() / 2 + Images.dialog.getHeight() / 2 - Images.homeButton.getHeight()) {
            System.out.println("home");
            // After a win, home goes through the pause key, which opens the submit dialog; after a
            // loss it goes straight to the main menu.
            if (levelCleared) {
                this.keyPressed(-7);
            } else {
                this.menuAction(2);
            }
        } else if (!running && inMenu && x > getWidth() / 2 - Images.dialog.getWidth() / 2
                && x <= getWidth() / 2 - Images.dialog.getWidth() / 2 + Images.submitButton.getWidth()
                && y < getHeight() / 2 + Images.dialog.getHeight() / 2
                && y >= getHeight() / 2 + Images.dialog.getHeight() / 2 - Images.submitButton.getHeight()) {
            this.keyPressed(-6);
        } else if (!running && inMenu && x > getWidth() / 2 + Images.dialog.getWidth() / 2
                - Images.continueButton.getWidth() && x <= getWidth() / 2 + Images.dialog.getWidth() / 2
                && y < getHeight() / 2 + Images.dialog.getHeight() / 2
                && y >= getHeight() / 2 + Images.dialog.getHeight() / 2 - Images.continueButton.getHeight()) {
            this.keyPressed(-7);
        }

        if (menuOpen && running) {
            // Uses the same icon geometry as the pause menu in paint, so the two must change
            // together.
            int iconsX = (getWidth() - 60) / Images.menuIcons[0].getWidth() * 3 + 10;

            for (int icon = 0; icon < 3; ++icon) {
                if (x > iconsX + Images.menuIcons[0].getWidth() * icon + 10
                        && x < iconsX + Images.menuIcons[0].getWidth() * icon + 10
                        + Images.menuIcons[0].getWidth()
                        && y > getHeight() / 2 - Images.menuIcons[0].getHeight() / 2
                        && y < getHeight() / 2 - Images.menuIcons[0].getHeight() / 2
                        + Images.menuIcons[0].getHeight()) {
                    // The icon's position, 0, 1 or 2, is passed as the menu action.
                    this.menuAction(icon);
                    break;
                }
            }
        }

    }

    /**
     * Each action takes a negative key code and, for select, the moves and the drop, a number key
     * as well. Every branch ends in a repaint, which draws the change without counting a new
     * frame.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            // Toggles the pause menu and the timer with it. When the game has stopped, opening
            // sets inMenu for the submit dialog. Closing it again leaves for the main menu, first
            // starting the next level if this one was cleared.
            case -7:
                if (!menuOpen) {
                    stopTimer();
                    menuOpen = true;
                } else {
                    startTimer();
                    menuOpen = false;
                }

                if (!running && menuOpen) {
                    inMenu = true;
                }

                if (!running && !menuOpen && inMenu) {
                    if (levelCleared) {
                        this.startLevel(level + 1, score);
                    }

                    this.goToMainMenu();
                }

                System.out.println("InRight Soft Key" + menuOpen);
                break;
            case -6:
                System.out.println("InLeftSoftKey");
                if (!running && inMenu) {
                    scoreSubmitter.submit(score);
                    System.out.println("InLeftSoftKey");
                }
                break;
            case -5:
            case KEY_NUM5:
                // Activates the highlighted entry only while the pause menu is open.
                if (menuOpen && !landed && !inMenu) {
                    this.menuAction(menuIndex);
                }
                break;
            case -4:
            case KEY_NUM6:
                if (!menuOpen && !inMenu && running && !dropping) {
                    columnOffset += blockWidth;
                    // Moving right past the playfield or its last column wraps to the first column.
                    // For example, width 240, blockWidth 40 and rightMargin 30 allow offsets up to
                    // 160.
                    if (columnOffset + rightMargin + blockWidth >= getWidth()
                            || columnOffset / blockWidth >= cols) {
                        columnOffset = 0;
                    }
                    break;
                }
                // With the menu open, the same keys move the highlight, wrapping between 0 and 2.
                if (menuOpen && !inMenu) {
                    ++menuIndex;
                    if (menuIndex > 2) {
                        menuIndex = 0;
                    }
                }
                break;
            case -3:
            case KEY_NUM4:
                if (!menuOpen && !inMenu && running && !dropping) {
                    columnOffset -= blockWidth;
                    if (columnOffset < 0) {
                        // Moving left from the first column wraps to width - 3 * blockWidth, for
                        // example 120 for width 240 and blockWidth 40, or to the last column if
                        // that is nearer.
                        columnOffset = Math.min(getWidth() - 3 * blockWidth, (cols - 1) * blockWidth);
                    }
                    break;
                }
                if (menuOpen && !inMenu) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }
                }
                break;
            case -2:
            case KEY_NUM8:
                // Only sets the flag, and paint then moves the block on each paint. It is refused
                // during the clear animation.
                if (!menuOpen && !inMenu && running && !Dropper.clearing) {
                    dropping = true;
                }
                break;
            default:
                break;
        }

        this.repaint();
    }

    /**
     * Action 0 resumes; 1 toggles sound, saves the setting and resumes; 2 returns to the main
     * menu. If the sound change or the save throws, the menu stays open and the timer stays
     * stopped.
     */
    private void menuAction(int action) {
        inMenu = false;
        if (action == 0) {
            this.startTimer();
            menuOpen = false;
        } else if (action == 1) {
            try {
                if (SoundSettings.enabled) {
                    soundSettings.setEnabled(false);
                    musicPlayer.stopMusic();
                } else {
                    soundSettings.setEnabled(true);
                    musicPlayer.playMusic();
                }

                soundSettings.save();
                menuOpen = false;
                this.startTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == 2) {
            this.goToMainMenu();
        }

    }

    /**
     * Shows the main menu and stops the music; the board state is left as it is.
     */
    private void goToMainMenu() {
        System.gc();
        System.out.println("Inmainmenu");
        midlet.menu.show();
        musicPlayer.stopMusic();
    }

    // lets blocks fall into empty cells below them and realigns stacked blocks
    private void compactColumns() {
        if (!Dropper.clearing) {
            // The sweep repeats rows - 2 times. While topClear is false, landed is set after each
            // pass and settleBlock checks the last moved cell for matches, which clears it again.
            for (int pass = 0; pass < rows - 2; ++pass) {
                if (running) {
                    for (int row = rows; row > 0; --row) {
                        for (int col = 0; col < cols; ++col) {
                            try {
                                // A block over an empty cell moves down one row, and its y grows
                                // by one block height. Rows are scanned from the top down, so a
                                // moved block is met again in row - 1 and can keep falling within
                                // the same sweep.
                                if (grid[row][col] != null
                                        && grid[row - 1][col] == null) {
                                    grid[row - 1][col] = grid[row][col];
                                    grid[row][col] = null;
                                    grid[row - 1][col].y += blockHeight;
                                    landRow = row - 1;
                                    landCol = col;
                                }

                                // Aligns a block with the one under it when their gap is not
                                // exactly blockHeight. For example, blockHeight 20 with the lower
                                // block at y 200 and the upper at 170 gives offset -10, which
                                // moves the upper block to 180. A dead block met here is removed.
                                if (grid[row][col] != null
                                        && grid[row - 1][col] != null
                                        && grid[row - 1][col].y - grid[row][col].y
                                        != blockHeight) {
                                    int offset = blockHeight
                                            - (grid[row - 1][col].y - grid[row][col].y);
                                    System.out.println("set posi........" + offset);
                                    grid[row][col].y -= offset;
                                    if (!grid[row][col].alive) {
                                        grid[row][col] = null;
                                    } else {
                                        grid[row][col].alive = true;
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Error in set position");
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!topClear) {
                        landed = true;
                        settleBlock();
                    }
                }
            }
        }

    }

    /**
     * Draws live blocks from the top row down. Each climbs one pixel on counted frames that are a
     * multiple of speedDelay, while running, unpaused and not flashing. Dead blocks are left to
     * the sprite animation.
     */
    private void drawAliveBlocks(Graphics graphics) {
        for (int row = rows; row >= 0; --row) {
            for (int col = 0; col < cols; ++col) {
                if (grid[row][col] != null && grid[row][col].alive) {
                    if (running && !menuOpen && newFrame && frameCount % speedDelay == 0 && !flashing) {
                        --grid[row][col].y;
                    }

                    graphics.drawImage(grid[row][col].image,
                            grid[row][col].x, grid[row][col].y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * landingRow starts at 2 and gains one per filled cell from row 2 up, so rows 0 and 1 count as
     * filled; a column filled in rows 0 to 4 gives 5. The block falls 20 pixels per paint while
     * the top of the block below is at or under its bottom edge. It is then placed, snapped one
     * blockHeight above that block and checked through settleBlock.
     */
    private void dropCurrent(Graphics graphics) {
        if (dropping && running) {
            try {
                int landingRow = 2;

                for (int row = 2; row <= rows; ++row) {
                    if (grid[row][columnOffset / blockWidth] != null) {
                        ++landingRow;
                    }
                }

                if (grid[landingRow - 1][columnOffset / blockWidth].y >= current.y + blockHeight) {
                    graphics.drawImage(current.image, columnOffset + leftMargin,
                            current.y, Graphics.TOP | Graphics.LEFT);
                    current.y += 20;
                } else {
                    dropping = false;
                    spawnNext = true;
                    grid[landingRow][columnOffset / blockWidth] = current;
                    grid[landingRow][columnOffset / blockWidth].x = columnOffset + leftMargin;
                    grid[landingRow][columnOffset / blockWidth].y = grid[landingRow - 1][columnOffset / blockWidth].y
                            - blockHeight;
                    landRow = landingRow;
                    landCol = columnOffset / blockWidth;
                    landed = true;
                    settleBlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // shifts every row up by one and fills the bottom row with new blocks
    private void scrollRows() {
        if (running) {
            try {
                int row;
                int col;
                // Rows are copied upward starting from the top, so each block moves one row before
                // its source row is read again.
                for (row = rows; row > 0; --row) {
                    for (col = 0; col < cols; ++col) {
                        if (grid[row - 1][col] != null) {
                            grid[row][col] = grid[row - 1][col];
                            grid[row][col].y = grid[row - 1][col].y;
                        }
                    }
                }

                // Row 0 is refilled with a new random block in every column.
                for (col = 0; col < cols; ++col) {
                    spawnY = getHeight() + blockHeight;
                    spawned = new Block(this, randomBlockType(),
                            randomBlockImage(), spawnX, spawnY);
                    grid[0][col] = spawned;
                    spawnX += blockWidth;
                    if (spawnX + rightMargin >= getWidth()) {
                        spawnX = 0;
                    }
                }

                // Snaps each block to x = (col + 1) * blockWidth and y = height - blockHeight *
                // row. With height 320 and blockHeight 20, row 0 sits at 320, just below the
                // screen, and row 3 at 260. Climb offsets built up since the last push are
                // dropped.
                for (row = 0; row <= rows; ++row) {
                    for (col = 0; col < cols; ++col) {
                        if (grid[row][col] != null) {
                            grid[row][col].x = (col + 1) * blockWidth;
                            grid[row][col].y = getHeight() + blockHeight
                                    - blockHeight * (row + 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Held keys repeat moves and drops through the same handler.
     */
    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Keeps at most one timer; the tick task starts after 100 ms and repeats every tickMillis.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new GameTickTask(this, this), 100L, tickMillis);
        }

    }

    /**
     * A cancelled Timer cannot take new tasks, so the reference is dropped and startTimer builds a
     * new one.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    public final void refresh() {
        repaint();
    }

    /**
     * Hiding the canvas stops the ticks, so no frames pass while it is not shown.
     */
    protected final void hideNotify() {
        stopTimer();
        super.hideNotify();
    }

    /**
     * A pause menu left open when the canvas was hidden keeps the timer stopped until it closes.
     */
    protected final void showNotify() {
        if (!menuOpen) {
            startTimer();
        }

        super.showNotify();
    }

    /**
     * Refreshes ads on the 300th call and on every 300th call after it.
     */
    public final void tickAds() {
        ++adCounter;
        if (adCounter > 40 && adCounter % 300 == 0) {
            System.out.println("---In Game Requesting for updated Ads----");
            Ads.refreshAds();
        }

    }

    /**
     * frameCount is changed only by resetGame and setFrameCount, and paint moves the game on only
     * when it changes.
     */
    static int getFrameCount(GameCanvas canvas) {
        return canvas.frameCount;
    }

    static void setFrameCount(GameCanvas canvas, int value) {
        canvas.frameCount = value;
    }
}
