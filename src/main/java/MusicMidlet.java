/*
 * Runs the game as a MIDlet. The constructor builds the display and canvas, startApp starts the
 * canvas thread once and resumes music, and pauseApp and destroyApp stop sound. Sound clips are
 * cut from a resource by clipTable: preparePlayers loads clips 0 to 9 once into players 0 to 9,
 * while clips from 10 upward are music loaded one at a time into the shared slot 10. currentClip
 * records what was last started and decides which player stopPlayback and the play methods touch,
 * and sound plays only while cursorState[6] is 1.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MusicMidlet extends MIDlet {
    public static Display display;
    public static GameCanvas canvas;
    private static Thread thread;
    // Offset and length pairs of the sound clips inside the resource file
    private static final int[] clipTable = {20631, 455, 21086, 429, 21515, 476, 21991, 280, 22271, 175, 22446, 193, 22639, 416, 23055, 128, 23183, 102, 23285, 5173, 28458, 4437, 32895, 3148, 36043, 1427, 37470, 916, 38386, 3023};
    /**
     * -1 when nothing is playing; below 10 it names an effect player, and 10 or more the music
     * held in players[10].
     */
    private static int currentClip = -1;
    /**
     * Slots 0 to 9 hold prefetched effect players, and slot 10 the current music player.
     */
    private static final Player[] players = new Player[15];

    public MusicMidlet() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        FixedMath.initialize(2);
    }

    public final void startApp() {
        // The null check keeps a resumed app from starting a second game thread.
        if (thread == null) {
            display.setCurrent(canvas);
            (thread = new Thread(canvas)).start();
        }
        // On resume, with sound on and music selected, reloads the music if its player is gone, or
        // restarts it at volume level 20 if it is stopped.
        if (GameCanvas.cursorState[6] == 1 && currentClip >= 10) {
            if (null == players[10]) {
                playMusic(currentClip);
            } else {
                try {
                    if (Player.STARTED != players[10].getState()) {
                        ((VolumeControl)players[10].getControl("VolumeControl")).setLevel(20);
                        players[10].start();
                    }
                }
                catch (Throwable e) {
                }
            }
        }
        // Clears keyMask so no key state from before the app was shown stays set.
        GameCanvas.keyMask = 0;
    }

    public final void pauseApp() {
        stopPlayback();
        // Marks the game paused only when activeIndex is 63, then drops the graphics reference.
        if (GameCanvas.activeIndex == 63) {
            GameState.paused = true;
        }
        GameCanvas.graphics = null;
    }

    public final void destroyApp(boolean unconditional) {
        stopPlayback();
        thread = null;
    }

    public static final int getCurrentClip() {
        return currentClip;
    }

    /**
     * The clip's first byte selects MIDI (0) or AMR. The stream skips that byte and reads
     * clipTable[index + 1] bytes, so index is the pair position in clipTable, not the clip number.
     * Returns null if no player can be created.
     */
    private static final Player createPlayer(int index, byte[] data) {
        String mimeType;
        if (data[0] == 0) {
            mimeType = "audio/midi";
        } else {
            mimeType = "audio/amr";
        }
        try {
            return Manager.createPlayer(new ByteArrayInputStream(data, 1, clipTable[index + 1]), mimeType);
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Any failure ends the loop and leaves the later slots empty; a null from createPlayer fails
     * at prefetch in the same way.
     */
    public static final void preparePlayers() {
        try {
            for (int index = 0; index != 10; ++index) {
                int offset = index << 1;
                GameCanvas.loadData(clipTable[offset], clipTable[offset + 1]);
                players[index] = createPlayer(offset, GameCanvas.resourceBytes);
                players[index].prefetch();
            }
        }
        catch (Throwable e) {
        }
    }

    /**
     * Does nothing with sound off, while paused with actionState not -1, or while music or clip 9
     * is still playing, so effects never cut those off. Otherwise it stops the current sound and
     * plays this clip once, or endlessly with a loop count of -1.
     */
    public static final void playClip(int clip, boolean loop) {
        if (GameCanvas.cursorState[6] != 1 || GameState.actionState != -1 && GameState.paused) {
            return;
        }
        if (currentClip >= 10 && players[10] != null && players[10].getState() == Player.STARTED) {
            return;
        }
        if (currentClip == 9 && players[9].getState() == Player.STARTED) {
            return;
        }
        stopPlayback();
        try {
            if (!loop) {
                players[clip].setLoopCount(1);
            } else {
                players[clip].setLoopCount(-1);
            }
            currentClip = clip;
            ((VolumeControl)players[clip].getControl("VolumeControl")).setLevel(20);
            players[clip].start();
        }
        catch (Throwable e) {
        }
    }

    /**
     * Reloads players[10] from resource /0 only when it is missing or a different clip is asked
     * for, closing the old player first; asking again for the same clip keeps its player. The
     * player is started only if it is not already playing.
     */
    public static final void playMusic(int clip) {
        if (GameCanvas.cursorState[6] != 1) {
            return;
        }
        try {
            int load;
            if (null == players[10]) {
                load = 1;
            } else if (clip == currentClip) {
                load = 0;
            } else {
                load = 1;
                players[10].close();
            }
            if (load != 0) {
                GameCanvas.openResource("/0");
                int offset = clip << 1;
                GameCanvas.loadData(clipTable[offset], clipTable[offset + 1]);
                players[10] = createPlayer(offset, GameCanvas.resourceBytes);
                players[10].prefetch();
                GameCanvas.closeResource();
            }
            if (Player.STARTED != players[10].getState()) {
                // stopPlayback runs before currentClip changes, so it stops whatever was playing,
                // keyed by the old value.
                stopPlayback();
                currentClip = clip;
                ((VolumeControl)players[10].getControl("VolumeControl")).setLevel(20);
                players[10].start();
            }
        }
        catch (Throwable e) {
        }
    }

    public static final void stopPlayback() {
        if (currentClip < 0) {
            return;
        }
        try {
            if (currentClip < 10) {
                // Rewinding after stop makes the next start play from the beginning.
                players[currentClip].stop();
                players[currentClip].setMediaTime(0L);
            } else if (players[10] != null) {
                // currentClip is cleared only when the music had already stopped, so startApp can
                // still resume music cut off by a pause.
                if (Player.STARTED != players[10].getState()) {
                    currentClip = -1;
                }
                players[10].stop();
                players[10].setMediaTime(0L);
            }
        }
        catch (Throwable e) {
        }
    }
}
