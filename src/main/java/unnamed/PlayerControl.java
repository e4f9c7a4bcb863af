/*
 * Wraps a MediaPlayer that the caller has already prepared. It answers whether seeking is possible
 * and passes seek requests straight through to the player. The caller asks isSupported(SEEK_TO)
 * before it calls seekTo.
 */
package unnamed;

import android.media.MediaPlayer;

/**
 * Controls a prepared player. Seeking is supported only when the player knows the track's
 * length, which a live stream does not have.
 */
public class PlayerControl {
    public enum Command {
        SEEK_TO
    }

    private final MediaPlayer player;

    public PlayerControl(MediaPlayer player) {
        this.player = player;
    }

    public boolean isSupported(Command command) {
        // Any command other than SEEK_TO is never supported, and seeking counts only while
        // getDuration reports a positive length.
        return command == Command.SEEK_TO && player.getDuration() > 0;
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }
}
