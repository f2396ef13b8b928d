/*
 * Loads every picture the game draws into static fields, once, before the canvas or any Block
 * reads them. load fills the three numbered sets through its private helper and reads each single
 * picture by its own resource path. An IOException from any picture stops the load and goes to the
 * caller, leaving the fields after it unset.
 */
package app;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's pictures, loaded from the jar's resources before the canvas is built.
 */
public final class Images {

    public static Image background;
    public static Image[] blocks;
    public static Image[] blockAnimations;
    public static Image[] menuIcons;
    public static Image footer;
    public static Image shade;
    public static Image dialog;
    public static Image replayButton;
    public static Image nextButton;
    public static Image homeButton;
    public static Image submitButton;
    public static Image continueButton;
    public static Image menuButton;

    public static void load() throws IOException {
        // A numbered set is read as name plus index, so "block" with 4 gives /block0.png to
        // /block3.png; Block picks its picture from this array by imageIndex, so that index must
        // stay below 4.
        blocks = load("block", 4);
        blockAnimations = load("clear", 4);
        // 0 Resume, 1 Sound off, 2 Main menu, 3 Sound on
        menuIcons = load("icon", 4);
        footer = Image.createImage("/footer.png");
        shade = Image.createImage("/shade.png");
        dialog = Image.createImage("/dialog.png");
        replayButton = Image.createImage("/replay.png");
        nextButton = Image.createImage("/next.png");
        homeButton = Image.createImage("/home.png");
        submitButton = Image.createImage("/submit.png");
        continueButton = Image.createImage("/continue.png");
        menuButton = Image.createImage("/menu.png");
    }

    private static Image[] load(String name, int count) throws IOException {
        Image[] images = new Image[count];

        for (int i = 0; i < count; ++i) {
            // Image.createImage throws IOException when the resource cannot be read, and the
            // partly filled array is dropped.
            images[i] = Image.createImage("/" + name + i + ".png");
        }

        return images;
    }
}
