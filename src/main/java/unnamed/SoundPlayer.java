/*
 * Keeps up to 16 prefetched AMR players in slots and plays, pauses, resumes and stops them by
 * sound id. Parallel arrays share one slot index: sounds holds the id, with -1 marking a free
 * slot, and players, mediaTimes and priorities hold the player, a saved position and a priority.
 * load fills a slot and play starts it. Without device mixing, play lets one player run, tracked
 * in playingSlot. pauseAll and resumeAll save and restore positions, and releaseAll frees every
 * slot.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private boolean mixingSupported = System.getProperty("supports.mixing").equals("true");
    /**
     * This is the slot of the single running player when mixing is unsupported, or -1 when no
     * player is tracked.
     */
    private int playingSlot = -1;
    private boolean enabled = true;
    private boolean paused = false;
    private Player[] players = new Player[16];
    private int[] sounds = new int[16];
    private long[] mediaTimes = new long[16];
    private int[] priorities = new int[16];

    public SoundPlayer() {
        for (int cloop = 0; cloop < 16; ++cloop) {
            this.sounds[cloop] = -1;
            this.mediaTimes[cloop] = -1;
            this.priorities[cloop] = -1;
        }

    }

    public final boolean load(int soundId, ResourceLoader rld, int type, int priority) {
        boolean soundExists = false;
        int cloop;
        // An id already held in a slot is not loaded twice, so each id maps to at most one slot,
        // which findSlot returns.
        for (cloop = 0; cloop < this.sounds.length; ++cloop) {
            if (this.sounds[cloop] == soundId) {
                soundExists = true;
                break;
            }
        }
        if (soundExists) {
            return true;
        }

        int playerId;
        // The loop takes the first free slot and ends as soon as one is found. When all 16 slots
        // are taken, no stream is opened.
        for (playerId = -1, cloop = 0; cloop < this.sounds.length && playerId < 0; ++cloop) {
            if (this.sounds[cloop] == -1) {
                playerId = cloop;
            }
        }
        if (playerId < 0) {
            return false;
        }

        InputStream is = null;
        try {
            is = rld.openStream(soundId);
            this.players[playerId] = Manager.createPlayer(is, "audio/amr");
            this.players[playerId].addPlayerListener(this);
            this.players[playerId].prefetch();
            // The id is recorded only after the player is created and prefetched. A failure before
            // that point goes to discard with the slot still free.
            this.sounds[playerId] = soundId;
            this.mediaTimes[playerId] = -1;
            this.priorities[playerId] = priority;
            VolumeControl vc;
            if ((vc = (VolumeControl) this.players[playerId].getControl("VolumeControl")) != null) {
                vc.setLevel(50);
            }
        } catch (IOException e) {
            this.discard(playerId, is);
        } catch (MediaException e) {
            this.discard(playerId, is);
        }

        return false;
    }

    /** Closes what a failed load opened and clears its slot again. */
    private void discard(int slot, InputStream is) {
        if (this.players[slot] != null) {
            this.players[slot].close();
        }
        this.players[slot] = null;
        this.sounds[slot] = -1;
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * This method is synchronized with playerUpdate, so an end-of-media event cannot clear
     * playingSlot between the priority check and the switch.
     */
    public final synchronized void play(int soundId) {
        try {
            // While sound is disabled or paused, requests are dropped rather than queued.
            if (this.enabled && !this.paused) {
                int playerIndex = this.findSlot(soundId);
                if (playerIndex >= 0) {
                    VolumeControl vc;
                    int currentPriority;
                    if ((vc = (VolumeControl) this.players[playerIndex].getControl("VolumeControl")) != null) {
                        vc.setLevel(50);
                    }

                    // Without mixing only one player runs; a lower priority value replaces the current one
                    if (!this.mixingSupported && this.playingSlot >= 0) {
                        if (this.playingSlot >= 0 && this.playingSlot < this.players.length) {
                            // If the current player is not running, the 999
                            // sentinel lets any sound with a priority below 999 take over.
                            if (this.players[this.playingSlot] != null && this.players[this.playingSlot].getState() != Player.STARTED) {
                                currentPriority = 999;
                            } else {
                                currentPriority = this.priorities[this.playingSlot];
                            }
                        } else {
                            currentPriority = 999;
                        }

                        // Lower values win, and a tie keeps the running sound. With priority 2
                        // playing, a priority 5 request returns here, while a priority 1 request
                        // stops the running player and starts its own. A repeat request for the
                        // playing sound also returns.
                        if (currentPriority <= this.priorities[playerIndex]) {
                            return;
                        }

                        try {
                            // The old player stops before the new one starts, so only one runs.
                            // playingSlot moves only if both calls succeed.
                            this.players[this.playingSlot].stop();
                            this.players[playerIndex].start();
                            this.playingSlot = playerIndex;
                        } catch (MediaException e) {
                            System.out.println("Error,Play Snd 22 =" + e);
                        }
                    } else if (this.players[playerIndex] != null && this.players[playerIndex].getState() != Player.STARTED) {
                        try {
                            this.players[playerIndex].start();
                            // With mixing, playingSlot stays -1, so the priority rule never
                            // applies.
                            if (!this.mixingSupported) {
                                this.playingSlot = playerIndex;
                            }
                        } catch (MediaException e) {
                            System.out.println("Error,Play Snd 11 =" + e);
                        }
                    }
                }

            }
        } catch (Exception e) {
            System.out.println("Error,Play Snd 33 =" + e);
        }
    }

    /**
     * Stops only a player in the STARTED state. It clears playingSlot even when that player
     * was not the tracked one.
     */
    public final void stop(int soundId) {
        try {
            int playerIndex = this.findSlot(soundId);
            if (playerIndex >= 0) {
                if (this.players[playerIndex] != null && this.players[playerIndex].getState() == Player.STARTED) {
                    try {
                        this.players[playerIndex].stop();
                        this.playingSlot = -1;
                    } catch (MediaException e) {
                        System.out.println("Error,Stop Snd 11 =" + e);
                    }

                }
            }
        } catch (Exception e) {
            System.out.println("Error,Stop Snd 11 =" + e);
        }
    }

    /**
     * Stores the position of each playing sound in mediaTimes, so resumeAll restarts it there.
     */
    public final void pauseAll() {
        this.paused = true;

        for (int cloop = 0; cloop < 16; ++cloop) {
            if (this.sounds[cloop] != -1) {
                if (this.players[cloop] != null && this.players[cloop].getState() == Player.STARTED) {
                    // Only running players get their position saved. Other slots keep whatever
                    // value mediaTimes already held.
                    this.mediaTimes[cloop] = this.players[cloop].getMediaTime();
                }
                this.stop(this.sounds[cloop]);
            }
        }

    }

    public final void resumeAll() {
        this.paused = false;

        for (int cloop = 0; cloop < 16; ++cloop) {
            if (this.sounds[cloop] != -1) {
                int playerIndex = this.findSlot(this.sounds[cloop]);
                if (playerIndex >= 0) {
                    try {
                        // Only a stopped player whose saved position is above 0 restarts, and it
                        // restarts from that position. Every other path clears the saved value, so
                        // a position is used once.
                        if (this.players[playerIndex] != null && this.players[playerIndex].getState() != Player.STARTED && this.mediaTimes[playerIndex] > 0) {
                            this.players[playerIndex].setMediaTime(this.mediaTimes[playerIndex]);
                            this.players[playerIndex].start();
                        } else {
                            this.mediaTimes[playerIndex] = -1;
                        }
                    } catch (MediaException e) {
                        this.mediaTimes[playerIndex] = -1;
                    }
                }
            }
        }

    }

    public final void stopAll() {
        for (int cloop = 0; cloop < 16; ++cloop) {
            // Players are stopped but stay loaded, so play can start them again.
            if (this.players[cloop] != null && this.players[cloop].getState() == Player.STARTED) {
                try {
                    this.players[cloop].stop();
                } catch (MediaException e) {
                }
            }
        }

        this.playingSlot = -1;
    }

    /**
     * Closes every player and empties every slot, so later load calls must create players again.
     * Priorities are not reset.
     */
    public final void releaseAll() {
        for (int cloop = 0; cloop < 16; ++cloop) {
            if (this.players[cloop] != null) {
                this.players[cloop].close();
                this.players[cloop] = null;
            }

            this.mediaTimes[cloop] = -1;
            this.sounds[cloop] = -1;
        }

    }

    public final void setEnabled(boolean enabled) {
        if (!enabled) {
            // Disabling stops running sounds. Enabling again starts nothing by itself.
            this.stopAll();
        }

        this.enabled = enabled;
    }

    private int findSlot(int soundId) {
        for (int cloop = 0; cloop < this.sounds.length; ++cloop) {
            if (this.sounds[cloop] == soundId) {
                return cloop;
            }
        }

        return -1;
    }

    public final synchronized void playerUpdate(Player player, String event, Object event_data) {
        // When a sound ends, the tracked slot is cleared, so the next play without mixing starts
        // its sound with no priority check.
        if (event.equals(END_OF_MEDIA)) {
            this.playingSlot = -1;
        }
    }
}
