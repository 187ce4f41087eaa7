/*
 * Holds a fixed set of MIDI players and plays at most one at a time under a priority rule. init
 * reads each sound's bytes in turn from WormsCanvas.readByteArray, then realizes and prefetches
 * it, so later starts need no loading. init must run before play, stop or stopAll, because players
 * stays null until then. currentSound remembers the last sound started and drives the priority
 * check in play.
 */
package worms;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static Player[] players;
    private static int currentSound;

    public static final void init(int count) {
        currentSound = -1;
        players = new Player[count];
        int created = 0;

        // If any creation throws, the loop ends and the later entries stay null; play and stop
        // skip null entries.
        try {
            for(int i = 0; i < count; ++i) {
                ByteArrayInputStream stream = new ByteArrayInputStream(WormsCanvas.readByteArray());
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
                players[i].prefetch();
                stream.close();
                new StringBuffer().append("Sound #").append(i).append(" created sucessfully").toString();
                ++created;
            }
        } catch (Exception e) {
            new StringBuffer().append(e.getClass().getName()).append(",\n").append(e.getMessage())
                    .append(",\nplayers: ").append(created).toString();
        }

    }

    public static final void play(int sound, int mode) {
        if(sound >= 0 && sound < players.length && players[sound] != null) {
            // a playing sound is only interrupted by one ranked higher
            if(currentSound >= 0 && players[currentSound].getState() == Player.STARTED) {
                // An equal priority does not interrupt, so re-playing the current sound while it
                // runs does nothing. If the current player has already finished, its state is no
                // longer STARTED and any sound may start.
                if(WormsCanvas.soundPriorities[sound] <= WormsCanvas.soundPriorities[currentSound]) {
                    return;
                }

                stop(currentSound);
            }

            try {
                players[sound].start();
                // currentSound changes only after start succeeds; on failure the previous index is
                // kept.
                currentSound = sound;
                new StringBuffer().append("Sound #").append(sound).append(" started").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static final void stop(int sound) {
        if(sound >= 0 && sound < players.length && players[sound] != null) {
            // Only running players are stopped, and failures are swallowed; currentSound is left
            // as it was.
            if(players[sound].getState() == Player.STARTED) {
                try {
                    players[sound].stop();
                } catch (Exception e) {
                    new StringBuffer().append(e.getClass().getName()).append(":").append(e.getMessage()).toString();
                }
            }

        }
    }

    public static final void stopAll() {
        int index = players.length;

        while(--index >= 0) {
            stop(index);
            new StringBuffer().append("sound #").append(index).append(" stopped").toString();
        }
    }
}
