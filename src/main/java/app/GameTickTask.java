package app;

import java.util.TimerTask;

/**
 * One game frame: counts it on the first canvas, then repaints the second and ticks its ads.
 */
final class GameTickTask extends TimerTask {

    private GameCanvas counted;
    private GameCanvas canvas;

    GameTickTask(GameCanvas counted, GameCanvas canvas) {
        this.counted = counted;
        this.canvas = canvas;
    }

    public void run() {
        // The count goes to counted, which need not be the canvas that is repainted.
        GameCanvas.setFrameCount(counted, GameCanvas.getFrameCount(counted) + 1);
        canvas.refresh();
        canvas.tickAds();
    }
}
