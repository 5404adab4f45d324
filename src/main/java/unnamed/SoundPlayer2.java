package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The racing game's sounds: one prefetched AMR player per sound id. Without device mixing only
 * one sound runs at a time, and a sound replaces the running one only with a smaller priority
 * number.
 */
public final class SoundPlayer2 {
    /**
     * Sound id to resource index: 0..6 car_bump, car_crash, car_drift, car_falling, car_rising,
     * lights_high, lights_low; 7 back, 8 select, 9 toggle, 10 navi.
     */
    private static final byte[] soundFiles = {33, 34, 35, 36, 37, 38, 39, 32, 42, 43, 41};
    /** A device that does not define supports.mixing counts as not mixing. */
    private final boolean mixingSupported = "true".equals(System.getProperty("supports.mixing"));
    private final ResourceLoader loader;
    private Player[] players = new Player[soundFiles.length];
    private int[] priorities = new int[soundFiles.length];
    private int playingId = -1;
    private boolean enabled = true;

    public SoundPlayer2(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * Prefetches sound id, once, and sets its priority (race sounds 99 win over menu sounds 100).
     * A sound that fails to load stays silent.
     */
    public final void load(int id, int priority) {
        // The priority is set on every call, so loading an already loaded id changes its priority
        // without reloading it.
        priorities[id] = priority;
        if (players[id] == null) {
            try {
                players[id] = Manager.createPlayer(loader.openStream(soundFiles[id]), "audio/amr");
                players[id].prefetch();
            } catch (Exception e) {
                // IOException, MediaException, or IllegalArgumentException for a missing file
                players[id] = null;
            }
        }
    }

    /** A sound that is still running is not restarted. */
    public final void play(int id) {
        Player player = players[id];
        if (!enabled || player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            // With device mixing a new sound starts without stopping any other, and playingId then
            // only marks the last one started.
            if (!mixingSupported && playingId >= 0 && players[playingId].getState() == Player.STARTED) {
                // A tie keeps the running sound: of two race sounds at 99, the second is dropped
                // while the first runs.
                if (priorities[playingId] <= priorities[id]) {
                    return;
                }
                // The running sound is stopped before the new one starts, so at most one player is
                // STARTED without mixing.
                players[playingId].stop();
            }
            player.start();
            playingId = id;
        } catch (MediaException e) {
        }
    }

    public final void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
        // Cleared so the next play compares against no running sound.
        playingId = -1;
    }

    /** Closes every player; a later load loads its sound again. */
    public final void release() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
        playingId = -1;
    }

    public final void setEnabled(boolean enabled) {
        if (!enabled) {
            // The sounds are stopped before the flag is cleared; while disabled, play returns at
            // once, so nothing starts until setEnabled(true).
            stopAll();
        }
        this.enabled = enabled;
    }
}
