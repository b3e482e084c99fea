/*
 * Plays bundled MIDI tracks by index through one shared Player. play starts the looping track once
 * and stays quiet until stop clears the flag, while playTrack selects and starts any track when
 * MenuScreen.soundSettings[0] is true. selectTrack rewinds a player already holding the track or
 * releases it and builds a new one, and an index with no path leaves no player.
 */
package com.talbevan.arca;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SPlayer
        implements PlayerListener {

    /**
     * Static, so every SPlayer instance shares, and can release, the same player.
     */
    private static Player player = null;
    /**
     * -1 means no track is loaded; releasePlayer resets it.
     */
    public int currentTrack = -1;
    int loopTrack = 6;
    private final static String[] trackPaths = new String[]{
        "/mid/level_done.mid",
        null,
        null,
        "/mid/lost_life.mid",
        null,
        null,
        "/mid/title.mid"
    };
    /**
     * Set by play and cleared by stop, so repeated play calls do not restart the loop.
     */
    private boolean inBackground;

    public SPlayer() {
        this.inBackground = false;
    }
    
    public final void playerUpdate(Player p, String event, Object eventData) {
    }

    public final void play() {
        if (!this.inBackground && MenuScreen.soundSettings[0]) {
            this.inBackground = true;
            this.playTrack(this.loopTrack);
        }
    }

    public final void stop() {
        // The player is stopped but kept. A later play finds the same track and rewinds
        // it rather than reloading.
        this.inBackground = false;
        this.stopPlayer();
    }

    public final void releasePlayer() {
        try {
            if (player != null) {
                // The player is stepped down from STARTED through PREFETCHED or REALIZED to CLOSED.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() != Player.CLOSED) {
                    player.close();
                }
                player = null;
            }
        } catch (Exception ex) {
        }
        this.currentTrack = -1;
    }
    
    public final void selectTrack (int track) throws Exception {
        // The host closes a player at the end of a track that does not loop; that one is built anew.
        if (track != this.currentTrack || player.getState() == Player.CLOSED) {
            try {
                this.releasePlayer();
                if (trackPaths[track] != null) {
                    // Realizing here loads the resource before start is called.
                    player = Manager.createPlayer(this.getClass().getResourceAsStream(trackPaths[track]), "audio/midi");
                    player.realize();
                    if (track == this.loopTrack) {
                        // A loop count of -1 repeats without end; other tracks play once.
                        player.setLoopCount(-1);
                    }
                    this.currentTrack = track;
                }
            }
            catch (Exception e) {
                System.out.println(e);
            }
        } else if (player != null) {
            // Same track still open: rewinding to time 0 restarts it from the beginning.
            player.setMediaTime(0);
        }
    }

    public final void playTrack(int track) {
        if (MenuScreen.soundSettings[0] && track < trackPaths.length) {
            try {
                this.selectTrack(track);
                // Player stays null after selecting a track with no path, so nothing starts.
                if (player != null) {
                    player.start();
                }
            }
            catch (Exception ex) {
                System.out.println("SPlayer play " + ex);
            }
        }
    }

    public final void stopPlayer() {
        if (player != null) {
            try {
                // A failing stop is ignored.
                player.stop();
            }
            catch (Exception ex) {}
        }
    }

}
