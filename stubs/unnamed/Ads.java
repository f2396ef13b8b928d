/*
 * Stand-in for the ad SDK that the game is built against; it is not the real SDK. It has only the
 * members the game calls: it paints a plain band in the set colour where a banner goes, always
 * reports a banner present, keeps the pressed flags, and prints which banner was opened.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Ads {

    public static boolean topPressed;
    public static boolean bottomPressed;
    private static final int BANNER_HEIGHT = 20;
    private static int width;
    private static int top;
    private static int bottom;
    private static int color;

    /**
     * The top banner starts at y top and the bottom banner ends at y bottom.
     */
    public static void setBounds(int screenWidth, int screenHeight, int topY, int bottomY) {
        width = screenWidth;
        top = topY;
        bottom = bottomY;
    }

    public static void setColor(int rgb) {
        color = rgb;
    }

    public static int topHeight() {
        return BANNER_HEIGHT;
    }

    public static int bottomHeight() {
        return BANNER_HEIGHT;
    }

    public static boolean hasTopAd() {
        return true;
    }

    public static boolean hasBottomAd() {
        return true;
    }

    public static void setTopPressed(boolean pressed) {
        topPressed = pressed;
    }

    public static void setBottomPressed(boolean pressed) {
        bottomPressed = pressed;
    }

    public static void paintTop(Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(0, top, width, BANNER_HEIGHT);
    }

    public static void paintBottom(Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(0, bottom - BANNER_HEIGHT, width, BANNER_HEIGHT);
    }

    public static void openTopAd() {
        System.out.println("Ad opened: top banner");
    }

    public static void openBottomAd() {
        System.out.println("Ad opened: bottom banner");
    }

    public static void refreshAds() {
        System.out.println("Ads refreshed");
    }
}
