/*
 * Paints the points of the clear in progress, centred on the canvas in the title font.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
 * Drawn while a clear runs: the points that the dead blocks are worth, such as "+300".
 */
public final class Overlay {

    private GameCanvas canvas;

    public Overlay(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void paint(Graphics graphics) {
        int points = 0;

        // The points are recounted from the dead blocks on every paint, so three dead blocks give
        // 3 * 100 = 300.
        for (int row = 0; row < GameCanvas.rows; ++row) {
            for (int col = 0; col < GameCanvas.cols; ++col) {
                if (canvas.grid[row][col] != null && !canvas.grid[row][col].alive) {
                    points += Dropper.BLOCK_POINTS;
                }
            }
        }

        graphics.setFont(Strings.titleFont);
        graphics.setColor(16776960);
        graphics.drawString("+" + points, canvas.getWidth() / 2, canvas.getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);
        // The plain font is set back so drawing after this is not left in the title font.
        graphics.setFont(Strings.font);
    }
}
