/*
 * Each test drives the one shared MIDlet through its screens and checks the board, score, unlocked
 * levels, stored sound flag and screen pixels. A local HTTP server answers score submissions and
 * keeps the last query it got. The tests share static state and run in name order, so later ones
 * rely on earlier ones: test02 sets canvas, test06 unlocks level 2 and test11 stops the server.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Plays the real GameMidlet in a headless MicroEmulator. Where a test steps the frames itself, the
 * canvas is off screen and its timer stopped, and each frame is one GameTickTask run and one paint
 * into an image that the test reads as a player reads the screen. Exit ends the MIDlet, so it runs
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Pixel colours compared with the alpha byte masked off, so they must match the painted images
     * exactly.
     */
    private static final int DIALOG = 0x6E96D2;
    private static final int BUTTON = 0x1E3C78;
    private static final int AD = 11904578;
    private static HttpServer server;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private static volatile String query;
    private static GameMidlet midlet;
    private static GameCanvas canvas;
    /**
     * One 240 by 320 image made on first use by frames and reused, so a pixel read always sees the
     * last paint.
     */
    private static Image screen;

    @BeforeClass
    public static void startGame() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the score URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/score", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = "Rank 1 of 1".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The jad file supplies the Score-URL property that ScoreSubmitter reads through
        // getAppProperty.
        File jad = File.createTempFile("blocks", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("Score-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/score\n");
        }
        // Loading the MIDlet with the system class loader lets the test read and set the same
        // static fields as the game.
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", jad.getPath(), "app.GameMidlet"});
        // menu is set only after startApp has loaded the images and built the canvas, so waiting
        // for it waits for the whole start.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).menu != null);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        await(() -> display().getCurrent() == midlet.menu);
    }

    @Test
    public void test01StartShowsTheMainMenu() {
        assertEquals(3, midlet.menu.size());
        assertEquals("Play", midlet.menu.getString(0));
        assertEquals("Levels", midlet.menu.getString(1));
        assertEquals("Exit", midlet.menu.getString(2));
    }

    @Test
    public void test02PlayShowsTheBoardAndRowsRise() throws Exception {
        choose(midlet.menu, 0);
        await(() -> display().getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) display().getCurrent();
        // The canvas timer is still running here, so the test waits for it to fill row 3.
        await(() -> canvas.grid[3][0] != null);
        // The canvas goes off screen before level stops its timer and the frames are stepped by
        // hand.
        midlet.menu.show();
        await(() -> !canvas.isShown());
        assertEquals(240, canvas.getWidth());
        for (int col = 0; col < GameCanvas.cols; ++col) {
            assertNull(canvas.grid[4][col]);
        }

        level(1, 0);
        assertEquals(0, GameCanvas.score);
        assertEquals(2000, GameCanvas.targetScore);
        assertTrue(column() >= 0);
        assertEquals(AD, pixel(120, 310));
        assertEquals(BUTTON, pixel(212, 272));
        int y = canvas.grid[3][0].y;
        frames(30);
        // Thirty frames raise the stack by one pixel, so the block's y drops by 1.
        assertEquals(y - 1, canvas.grid[3][0].y);
        // Stepping to a frame count that is a multiple of 900 is what the test relies on to bring
        // a new row, filling row 4.
        while (GameCanvas.getFrameCount(canvas) % 900 != 0) {
            frames(1);
        }
        assertNotNull(canvas.grid[4][0]);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void test03KeysAndTapsMoveTheBlockAndWrap() {
        level(1, 0);
        // From column 5, key -4 wraps to column 0 and KEY_NUM4 wraps back to 5, so both directions
        // wrap.
        while (column() != 5) {
            press(Canvas.KEY_NUM6);
        }
        press(-4);
        assertEquals(0, column());
        press(Canvas.KEY_NUM4);
        assertEquals(5, column());
        press(-3);
        assertEquals(4, column());
        // x = 30 + 30 * 1 + 15 = 75 is the middle of column 1, as columns start at x 30 and are 30
        // wide.
        canvas.pointerPressed(30 + 30 * 1 + 15, 150);
        frames(1);
        assertEquals(1, column());

        // a screen wider than the six columns
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle size = device.getDisplayRectangle();
        // Full screen mode is toggled so the canvas is laid out again at the new 360 pixel width.
        device.setDisplayRectangle(new Rectangle(0, 0, 360, 320));
        canvas.setFullScreenMode(false);
        canvas.setFullScreenMode(true);
        try {
            // A tap at x 320, past the sixth column, still selects column 5.
            canvas.pointerPressed(320, 150);
            frames(1);
            assertEquals(5, column());
            press(-4);
            assertEquals(0, column());
            press(-3);
            assertEquals(5, column());
        } finally {
            // The size is put back in finally so later tests keep the 240 pixel width that their
            // pixel reads assume.
            device.setDisplayRectangle(size);
            canvas.setFullScreenMode(false);
            canvas.setFullScreenMode(true);
        }
    }

    @Test
    public void test04DropLandsOnTheStack() {
        level(1, 0);
        int col = column();
        int picture = picture(col);
        // No board block can then match the falling one, so the drop scores nothing.
        recolour(picture);
        press(Canvas.KEY_NUM8);
        frames(12);
        assertEquals(picture, canvas.grid[4][col].imageIndex);
        // The landed block sits one row, 30 pixels, above the block in row 3.
        assertEquals(canvas.grid[3][col].y - 30, canvas.grid[4][col].y);
        assertFalse(Dropper.clearing);
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void test05ClearVanishesScoresAndBlocksAboveFall() {
        level(1, 0);
        int col = column();
        int picture = picture(col);
        // Neighbours go to the right unless col is 4 or 5, so col + 2 * step stays within 0 to 5.
        int step = col < 4 ? 1 : -1;
        recolour(picture);
        put(4, col + step, picture);
        put(4, col + 2 * step, picture);
        // The block above has another picture, so it survives the clear and must fall into row 4.
        Block above = put(5, col + step, (picture + 1) % 4);
        press(-2);
        frames(12);
        // Three joined blocks score 3 * 100 = 300.
        assertEquals(300, GameCanvas.score);
        // Six more frames let the clear animation end and the blocks above fall.
        frames(6);
        assertFalse(Dropper.clearing);
        assertNull(canvas.grid[4][col]);
        assertSame(above, canvas.grid[4][col + step]);
        assertNull(canvas.grid[5][col + step]);
        assertNull(canvas.grid[4][col + 2 * step]);
    }

    @Test
    public void test06LevelCompleteNextAddsBonusAndUnlocks() throws Exception {
        level(1, 0);
        frames(96);
        // Meeting the target makes the next frame end the level and show the dialog.
        GameCanvas.score = 2000;
        frames(1);
        assertFalse(GameCanvas.running);
        assertEquals(BUTTON, pixel(92, 192));
        // (120, 205) is the Next button of the level complete dialog.
        canvas.pointerReleased(120, 205);
        // 10 seconds used on the way to level 2: 10 * 2 + 2 * 50
        assertEquals(2120, GameCanvas.score);
        // The level 2 target is built on the score carried into it.
        assertEquals(2120 + 2000 + 40, GameCanvas.targetScore);
        assertTrue(LevelProgress.unlocked[1]);
        assertTrue(GameCanvas.running);

        // past the fastest climb, each level still gets a new target
        for (int i = 0; i < 30; ++i) {
            GameCanvas.score = GameCanvas.targetScore;
            frames(1);
            canvas.pointerReleased(120, 205);
        }
        frames(1);
        assertTrue(GameCanvas.running);
        // speedDelay is private, so reflection sets it to 30 for the tests that follow.
        Field speedDelay = GameCanvas.class.getDeclaredField("speedDelay");
        speedDelay.setAccessible(true);
        speedDelay.setInt(canvas, 30);
    }

    @Test
    public void test07GameOverWhenTheClockRunsOut() {
        level(1, 0);
        frames(6);
        // a key's repaint in the same frame
        canvas.paint(screen.getGraphics());
        // The extra paint above has no tick, so the clock still ends after 4 + 6 + 1189 + 1 = 1200
        // ticks.
        frames(1189);
        assertTrue(GameCanvas.running);
        frames(1);
        assertFalse(GameCanvas.running);
        assertEquals(DIALOG, pixel(20, 105));
        assertEquals(DIALOG, pixel(92, 192));
    }

    @Test
    public void test07GameOverWhenAColumnIsFull() {
        level(1, 0);
        for (int row = 0; row <= GameCanvas.rows; ++row) {
            for (int col = 0; col < GameCanvas.cols; ++col) {
                // (row + col) % 4 gives any two neighbours different pictures, so the full board
                // holds no match.
                put(row, col, (row + col) % 4);
            }
        }
        press(Canvas.KEY_NUM8);
        // The drop into a full column ends the game without another frame.
        assertFalse(GameCanvas.running);
        assertEquals(DIALOG, pixel(20, 105));
    }

    @Test
    public void test08ReplayStartsFromTheEntryScore() {
        level(3, 5000);
        GameCanvas.targetScore = 9000;
        GameCanvas.score = 5600;
        frames(1196);
        assertFalse(GameCanvas.running);
        // (45, 205) is the Replay button; replay restores the entry score and a target 2000 above
        // it, 5000 giving 7000.
        canvas.pointerReleased(45, 205);
        assertEquals(5000, GameCanvas.score);
        assertEquals(7000, GameCanvas.targetScore);
        assertTrue(GameCanvas.running);

        level(1, 0);
        GameCanvas.score = 300;
        frames(1196);
        canvas.pointerReleased(45, 205);
        assertEquals(0, GameCanvas.score);
        assertEquals(2000, GameCanvas.targetScore);
    }

    @Test
    public void test09PauseMenuStopsTheClockAndActs() throws Exception {
        level(1, 0);
        recolour(picture(column()));
        press(Canvas.KEY_NUM8);
        frames(12);
        // Play puts the canvas on screen with its timer running, so advancing can watch real
        // frames.
        choose(midlet.menu, 0);
        await(() -> canvas.isShown());
        assertTrue(advancing());
        // Key -7 opens the pause menu and stops the clock; -4 and -3 cancel out, and -5 acts on
        // Resume.
        canvas.keyPressed(-7);
        assertFalse(advancing());
        canvas.keyPressed(-4);
        canvas.keyPressed(-3);
        canvas.keyPressed(-5);
        assertTrue(advancing());
        canvas.keyPressed(-7);
        // From Resume, -3 then -5 acts on the item that returns to the main menu.
        canvas.keyPressed(-3);
        canvas.keyPressed(-5);
        await(() -> display().getCurrent() == midlet.menu);
        canvas.keyPressed(-4);
    }

    @Test
    public void test10SoundIconTogglesAndIsKept() {
        level(1, 0);
        boolean before = SoundSettings.enabled;
        press(-7);
        // (119, 160) is the sound icon of the pause menu.
        canvas.pointerReleased(119, 160);
        assertEquals(!before, SoundSettings.enabled);
        SoundSettings.enabled = before;
        // The static is reset first, so only the stored byte can bring back the toggled value.
        new SoundSettings(canvas);
        assertEquals(!before, SoundSettings.enabled);
        press(-7);
        canvas.pointerReleased(119, 160);
        assertEquals(before, SoundSettings.enabled);
    }

    @Test
    public void test11SubmitSendsTheScoreAndShowsTheReply() throws Exception {
        level(1, 0);
        GameCanvas.score = 2000;
        frames(1);
        // (195, 205) is the Submit button; it opens a dialog that key -6 confirms.
        canvas.pointerReleased(195, 205);
        frames(1);
        assertEquals(BUTTON, pixel(20, 192));
        assertEquals(DIALOG, pixel(92, 192));
        press(-6);
        assertEquals("Rank 1 of 1", alert());
        // ScoreSubmitter appends "?score=" and the score to the property's URL.
        assertEquals("score=2000", query);

        // With the server stopped the send fails and the alert shows the exception text.
        server.stop(0);
        press(-6);
        String failure = alert();
        assertTrue(failure, failure.contains("Exception"));
        press(-7);
        await(() -> display().getCurrent() == midlet.menu);
        // 4040 is the level 2 target built from a 2000 score, the same sum as in test06.
        assertEquals(2000 + 2000 + 40, GameCanvas.targetScore);
    }

    @Test
    public void test12LevelsListsReachedLevelsAndStartsOne() throws Exception {
        choose(midlet.menu, 1);
        await(() -> display().getCurrent() == midlet.menu.levelSelect);
        // Level 2 sits at index 1 because test06 unlocked it.
        assertEquals("Level 2", midlet.menu.levelSelect.getString(1));
        // LevelSelect takes any command that is not SELECT_COMMAND as Back, so a new Command
        // works.
        midlet.menu.levelSelect.commandAction(new Command("Back", Command.BACK, 1), midlet.menu.levelSelect);
        await(() -> display().getCurrent() == midlet.menu);
        choose(midlet.menu.levelSelect, 1);
        await(() -> canvas.isShown());
        midlet.menu.show();
        await(() -> !canvas.isShown());
        // The canvas is off screen again and its timer stopped, so frames are stepped by hand.
        canvas.stopTimer();
        GameCanvas.score = GameCanvas.targetScore;
        frames(1);
        canvas.pointerReleased(120, 205);
        assertTrue(LevelProgress.unlocked[2]);
        // load reads the flags back from the store, showing that level 3 was saved and not only
        // set in memory.
        assertTrue(LevelProgress.load()[2]);
    }

    @Test
    public void test13AdsShowOpenAndRefresh() {
        level(1, 0);
        assertNotEquals(AD, pixel(120, 10));
        press(-7);
        assertEquals(AD, pixel(120, 10));
        assertEquals(AD, pixel(120, 310));
        // Taps on each banner print their names, and 300 ticks are enough to print a refresh.
        String printed = printed(() -> {
            canvas.pointerPressed(120, 10);
            canvas.pointerReleased(120, 10);
            canvas.pointerPressed(120, 310);
            canvas.pointerReleased(120, 310);
            for (int i = 0; i < 300; ++i) {
                canvas.tickAds();
            }
        });
        assertTrue(printed, printed.contains("top banner"));
        assertTrue(printed, printed.contains("bottom banner"));
        assertTrue(printed, printed.contains("Ads refreshed"));
    }

    @Test
    public void test14MainMenuStopsTheGameAndPlayResumesIt() throws Exception {
        level(1, 0);
        Block kept = canvas.grid[2][0];
        choose(midlet.menu, 0);
        await(() -> canvas.isShown());
        assertTrue(advancing());
        canvas.keyPressed(-7);
        // (179, 160) is the main menu icon; it leaves the game paused.
        canvas.pointerReleased(179, 160);
        await(() -> display().getCurrent() == midlet.menu);
        assertFalse(advancing());
        choose(midlet.menu, 0);
        await(() -> canvas.isShown());
        assertFalse(advancing());
        // The same Block object shows that Play kept the board and started nothing new.
        assertSame(kept, canvas.grid[2][0]);
        // (59, 160) is the Resume icon, which starts the clock again.
        canvas.pointerReleased(59, 160);
        assertTrue(advancing());
    }

    @Test
    public void test15ExitEndsTheMidlet() throws Exception {
        midlet.menu.show();
        choose(midlet.menu, 2);
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // destroyApp stopped the timer, so no more frames are counted.
        assertFalse(advancing());
    }

    @Test
    public void test05MatchesNeedThreeJoinedPicturesInCountedRows() {
        level(1, 0);
        recolour(0);
        Dropper dropper = new Dropper(canvas);
        put(2, 0, 0);
        put(3, 0, 0);
        // Rows 2 and 3 give only two joined blocks, one short of a match.
        dropper.checkMatches(0, 0, 3, 0);
        assertFalse(Dropper.clearing);
        // rows 0 and 1 feed the board and row rows is the top: neither joins a match
        put(1, 0, 0);
        put(7, 5, 1);
        put(8, 5, 1);
        put(6, 5, 1);
        dropper.checkMatches(0, 0, 2, 0);
        dropper.checkMatches(1, 1, 7, 5);
        assertFalse(Dropper.clearing);
        assertEquals(0, GameCanvas.score);

        // This joins rows 2 and 3 of column 0 to make three, scoring 300 while row 1 stays alive.
        put(3, 1, 0);
        dropper.checkMatches(0, 0, 3, 1);
        assertTrue(Dropper.clearing);
        assertEquals(300, GameCanvas.score);
        assertFalse(canvas.grid[2][0].alive || canvas.grid[3][0].alive || canvas.grid[3][1].alive);
        assertTrue(canvas.grid[1][0].alive);
        // Six frames let the clear finish so later tests start with clearing false.
        frames(6);
    }

    private static Display display() {
        return Display.getDisplay(midlet);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms up to 100 times, about five seconds, then asserts once more so a
        // timeout fails.
        for (int i = 0; i < 100 && !condition.call(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static void choose(List list, int index) {
        // The listener is called with SELECT_COMMAND as an implicit List calls it when the user
        // picks an item.
        list.setSelectedIndex(index, true);
        ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Starts a level off screen, stops its timer and paints the four warm-up frames.
     */
    private static void level(int level, int score) {
        try {
            midlet.menu.show();
            await(() -> !canvas.isShown());
        } catch (Exception e) {
            // await's checked exception becomes an AssertionError so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
        canvas.startLevel(level, score);
        canvas.stopTimer();
        frames(4);
    }

    private static void frames(int count) {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        for (int i = 0; i < count; ++i) {
            // The canvas is both the one counted and the one painted, as on its own timer.
            new GameTickTask(canvas, canvas).run();
            Graphics graphics = screen.getGraphics();
            canvas.paint(graphics);
        }
    }

    private static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so the result compares with the 24-bit constants.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The column of the falling block, read off the screen.
     */
    private static int column() {
        for (int col = 0; col < 6; ++col) {
            // Each column's middle is x 45 + 30 * col at height 45; the first whose pixel differs
            // from 0x333333 holds the block.
            if (pixel(45 + 30 * col, 45) != 0x333333) {
                return col;
            }
        }
        return -1;
    }

    private static int picture(int col) {
        int[] rgb = new int[1];
        for (int i = 0; i < Images.blocks.length; ++i) {
            Images.blocks[i].getRGB(rgb, 0, 1, 15, 15, 1, 1);
            // A block picture's pixel at (15, 15) is matched against the falling block's pixel on
            // screen.
            if ((rgb[0] & 0xFFFFFF) == pixel(45 + 30 * col, 45)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives every block on the board a picture other than the given one.
     */
    private static void recolour(int picture) {
        for (int row = 0; row <= GameCanvas.rows; ++row) {
            for (int col = 0; col < GameCanvas.cols; ++col) {
                if (canvas.grid[row][col] != null) {
                    // The offset runs 1 to 3, so the new picture never equals the given one:
                    // picture 2 gives 3, 0 or 1.
                    put(row, col, (picture + 1 + (row + col) % 3) % 4);
                }
            }
        }
    }

    private static Block put(int row, int col, int picture) {
        // Row 0 is drawn at y 320 and each row 30 higher; column 0 is at x 30.
        canvas.grid[row][col] = new Block(canvas, picture, picture, 30 * (col + 1), 320 - 30 * row);
        return canvas.grid[row][col];
    }

    private static boolean advancing() throws InterruptedException {
        int before = GameCanvas.getFrameCount(canvas);
        // 400 ms gives the real timer time to tick if it runs.
        Thread.sleep(400);
        return GameCanvas.getFrameCount(canvas) != before;
    }

    private static String alert() throws Exception {
        await(() -> display().getCurrent() instanceof Alert);
        String text = ((Alert) display().getCurrent()).getString();
        // Going back to the menu closes the alert before the next step.
        midlet.menu.show();
        await(() -> display().getCurrent() == midlet.menu);
        return text;
    }

    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes to a buffer until the action ends, and the old stream is restored in finally
        // even if it throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
