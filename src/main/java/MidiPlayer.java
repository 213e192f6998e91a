/*
 * Plays one MIDI resource at a time through a Mobile Media API Player. loadTrack() builds the
 * player from the resource "/<track>.mid", realizes and prefetches it, and keeps its
 * VolumeControl. play(), stop(), setVolume() and seekTo() then act on that player, and close()
 * releases it. currentTrack stops the same track from being loaded twice. Most errors are caught
 * and dropped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;
    private VolumeControl volumeControl;
    public int currentTrack;
    private InputStream midiStream;

    public MidiPlayer() {
        super();
        this.currentTrack = -1;
    }

    /**
     * Returns false without doing anything when track is already current, and also when any step
     * throws. On success it returns true and records track in currentTrack.
     */
    public final boolean loadTrack(int channel, int track) {
        if(track == this.currentTrack) {
            return false;
        }

        try {
            if(this.player != null) {
                // A playing track is stopped, and the old player closed, before its replacement is
                // created.
                if(this.player.getState() == Player.STARTED) {
                    this.player.stop();
                    this.player.deallocate();
                }
                this.close();
            }
            this.midiStream = this.getClass().getResourceAsStream(new StringBuffer("/").append(track).append(".mid").toString());
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            // Prefetching here lets play() start with less delay.
            if(this.player.getState() == Player.UNREALIZED) {
                this.player.realize();
            }
            if(this.player.getState() == Player.REALIZED) {
                this.player.prefetch();
            }
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.currentTrack = track;
            this.midiStream = null;
            System.gc();
            return true;
        }
        catch(Exception ex) {
        }

        return false;
    }

    /**
     * Does nothing if no player is loaded or it is already playing. A loopCount of 0 leaves the
     * player's loop count unchanged, since MMAPI rejects 0. A value of -1 loops without end.
     */
    public final void play(int loopCount) {
        if(this.player == null) {
            return;
        }

        if(this.player.getState() == Player.STARTED) {
            return;
        }

        try {
            if(this.player.getState() == Player.UNREALIZED) {
                this.player.realize();
            }
            if(this.player.getState() == Player.REALIZED) {
                this.player.prefetch();
            }
            if(loopCount != 0) {
                this.player.setLoopCount(loopCount);
            }
            this.player.start();
        }
        catch(Exception ex) {
        }
    }

    /**
     * Per MMAPI, stop() pauses at the current media time, and a later start() resumes from there.
     */
    public final void stop() {
        try {
            if(this.player == null) {
                return;
            }

            if(this.player.getState() != Player.STARTED) {
                return;
            }

            this.player.stop();
        }
        catch(Exception e) {
        }
    }

    /**
     * Scales level by 9 onto VolumeControl's 0 to 100 range, so level 5 sets 45 and level 11 sets
     * 99.
     */
    public final void setVolume(int level) {
        try {
            if(this.volumeControl == null) {
                return;
            }

            this.volumeControl.setLevel(level * 9);
        }
        catch(Exception e) {
        }
    }

    public final void close() {
        if(this.player != null) {
            // Resources are released before close().
            if(this.player.getState() == Player.PREFETCHED) {
                this.player.deallocate();
            }
            if(this.player.getState() == Player.UNREALIZED) {
                this.player.deallocate();
            }
            this.player.close();
            this.player = null;
            this.midiStream = null;
            System.gc();
        }
    }

    /**
     * The time is in microseconds, as MMAPI's setMediaTime expects. With no player loaded, the
     * exception is caught and its message printed.
     */
    public final void seekTo(long time) {
        try {
            this.player.setMediaTime(time);
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
