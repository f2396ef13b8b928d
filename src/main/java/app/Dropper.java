package app;

/**
 * Clears the blocks joined to a landed block when three or more of them show its picture.
 */
public final class Dropper {

    public static boolean clearing = false;
    /**
     * Each cleared block is worth this many points.
     */
    protected static final int BLOCK_POINTS = 100;
    private GameCanvas canvas;

    public Dropper(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Finds the alive blocks joined up, down, left and right to grid[row][col] that show
     * imageIndex. Only rows 2 to rows - 1 count: rows 0 and 1 are the feed rows and row rows is
     * the top row. Three or more are marked dead and scored, and the clear animation starts.
     */
    public void checkMatches(int type, int imageIndex, int row, int col) {
        // A fresh mask on each call, so blocks joined in one check never hide blocks from the
        // next.
        boolean[][] joined = new boolean[GameCanvas.rows][GameCanvas.cols];
        int count = join(joined, imageIndex, row, col);
        // Fewer than three joined leaves the board, the score and the clearing flag untouched.
        if (count < 3) {
            return;
        }

        // The row and col parameters are reused as loop counters; their start values are spent by
        // now.
        for (row = 0; row < GameCanvas.rows; ++row) {
            for (col = 0; col < GameCanvas.cols; ++col) {
                if (joined[row][col]) {
                    canvas.grid[row][col].alive = false;
                }
            }
        }

        // Example: four joined blocks add 4 * 100 = 400 points.
        GameCanvas.score += count * BLOCK_POINTS;
        clearing = true;
        GameCanvas.clearSoundPending = true;
    }

    private int join(boolean[][] joined, int imageIndex, int row, int col) {
        // The bounds keep rows below 2 and row rows out of any match; the mask stops a cell being
        // counted twice.
        if (row < 2 || row >= GameCanvas.rows || col < 0 || col >= GameCanvas.cols || joined[row][col]) {
            return 0;
        }

        Block block = canvas.grid[row][col];
        if (block == null || !block.alive || block.imageIndex != imageIndex) {
            return 0;
        }

        // Marked before recursing, so the neighbours' calls do not count this block again.
        joined[row][col] = true;
        return 1 + join(joined, imageIndex, row + 1, col) + join(joined, imageIndex, row - 1, col)
                + join(joined, imageIndex, row, col + 1) + join(joined, imageIndex, row, col - 1);
    }
}
