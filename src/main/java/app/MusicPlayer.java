package app;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loops the music and plays the effects. Where the phone has no audio device the players fail,
 * and the game plays on without sound.
 */
public final class MusicPlayer {

    private Player music;
    private Player effect;

    public MusicPlayer(GameCanvas canvas) {
    }

    public void playMusic() {
        // Closes any earlier music first, so two loops never play together.
        stopMusic();
        // A loop count of -1 repeats until the player is closed.
        music = start("/music.wav", -1);
    }

    public void stopMusic() {
        music = close(music);
    }

    /**
     * Effect 1 is a clear.
     */
    public void playEffect(int n) {
        // Plays once, from /effect followed by n, as in /effect1.wav.
        effect = start("/effect" + n + ".wav", 1);
    }

    public void stopEffect() {
        effect = close(effect);
    }

    private Player start(String resource, int loops) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            System.out.println("No sound: " + e);
            return null;
        }
    }

    private static Player close(Player player) {
        if (player != null) {
            player.close();
        }

        // Returns null so callers clear their field in the same statement.
        return null;
    }
}
