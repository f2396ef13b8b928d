package app;

import javax.microedition.lcdui.Image;

/**
 * One block of the board: the picture it shows, the clear animation it plays and where it is
 * drawn.
 */
public final class Block {

    protected int type;
    protected int imageIndex;
    protected Image image;
    protected int x;
    protected int y;
    protected boolean alive = true;

    public Block(GameCanvas canvas, int type, int imageIndex, int x, int y) {
        this.type = type;
        this.imageIndex = imageIndex;
        // The picture is looked up once here, so Images.load must have run and imageIndex must be
        // below Images.blocks.length.
        this.image = Images.blocks[imageIndex];
        this.x = x;
        this.y = y;
    }
}
