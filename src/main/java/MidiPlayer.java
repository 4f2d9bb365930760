/*
 * Plays MIDI resources through MMAPI, one Player at a time. play drops the current playback and
 * builds a new Player from ResourceLoader bytes, while stop and disabling close it. playing marks
 * a Player started by play, and errors while creating, starting or closing are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private Player player;
    private boolean enabled = true;
    private boolean playing;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            stop();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void play(int resId, int loopCount) {
        // A resId of -1 is ignored, as is any call while disabled.
        if (this.enabled && resId != -1) {
            stopPlayback();
            this.playing = true;
            startPlayback(resId, loopCount);
        }
    }

    private void closeIfIdle() {
        if (this.player != null && !this.playing) {
            closePlayer();
        }
    }

    private void stopPlayback() {
        if (this.player != null && this.playing) {
            closePlayer();
        }
        this.playing = false;
    }

    /**
     * stopPlayback closes a playing Player, and closeIfIdle then closes any Player still held, so
     * stop releases it either way.
     */
    public final void stop() {
        stopPlayback();
        closeIfIdle();
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    private void startPlayback(int resId, int loopCount) {
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getBytes(resId)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();
            VolumeControl volume;
            // If no VolumeControl is returned, playback keeps the Player's own level.
            if ((volume = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                volume.setLevel(90);
            }
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception e) {
        }
    }

    private void closePlayer() {
        try {
            this.player.close();
        } catch (Exception e) {
        }
        this.player = null;
    }
}
