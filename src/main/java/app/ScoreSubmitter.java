package app;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Sends a score to the score server named by the MIDlet's Score-URL property and shows its
 * reply, or the failure, over the game screen.
 */
public final class ScoreSubmitter {

    private GameCanvas canvas;

    public ScoreSubmitter(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The send runs on a thread of its own, so paint is not held up.
     */
    public void submit(final int score) {
        // show runs on this thread too, once send returns.
        new Thread() {
            public void run() {
                show(send(score));
            }
        }.start();
    }

    private String send(int score) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(canvas.midlet.getAppProperty("Score-URL")
                    + "?score=" + score);
            in = connection.openInputStream();
            StringBuffer reply = new StringBuffer();
            // Each byte becomes one char, so only single-byte text reads back as sent.
            for (int c = in.read(); c != -1; c = in.read()) {
                reply.append((char) c);
            }

            return reply.toString();
        } catch (Exception e) {
            // A failure becomes the message shown, so the player sees why the send failed.
            return e.toString();
        } finally {
            // Close errors are only printed; the reply or failure text is still returned.
            try {
                if (in != null) {
                    in.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void show(String message) {
        Alert alert = new Alert(Strings.submitTitle, message, null, AlertType.INFO);
        // The alert stays until dismissed, and the canvas is shown after it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(canvas.midlet).setCurrent(alert, canvas);
    }
}
