/*
 * Keeps up to 8 prefetched MIDI players in slots keyed by file name, and plays one of them at a
 * time. loadMidi returns a slot index, or -1, which callers then pass to playMidi. Turning sound
 * off through setSoundEnabled stops the current player, and playMidi does nothing while sound is
 * off.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{
    private static boolean soundEnabled;

    private static Player[] players;

    private static String[] playerNames;

    private static Player currentPlayer;

    public static VolumeControl volumeControl;

    public static Sound[] soundEffects;

    static
    {
        soundEnabled = true;
        players = new Player[8];
        playerNames = new String[8];
        volumeControl = null;
        soundEffects = new Sound[2];
    }

    private static void stopCurrentPlayer()
    {
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
                // The player is cleared only if stop succeeds; when stop fails, it stays as the
                // current player.
                currentPlayer = null;
            }
            catch (Exception e)
            {
                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        // Turning sound back on does not restart music; the next playMidi call does.
        if (!enabled)
            stopCurrentPlayer();
    }

    public static int loadMidi(String filename)
    {
        int existingIndex = -1;
        int emptyIndex = -1;
        // Scans from the top slot down. A name match stops the scan at once, and each empty slot
        // seen overwrites emptyIndex, so a new file goes into the lowest empty slot above any
        // match. For slots [a, null, b, null, ...], loading c uses slot 1.
        for (int i = playerNames.length; --i >= 0;)
        {
            if (playerNames[i] == null)
            {
                emptyIndex = i;
            }
            else if (playerNames[i].equals(filename))
            {
                existingIndex = i;
                break;
            }
        }
        if (existingIndex >= 0)
        {
            return existingIndex;
        }
        if (emptyIndex < 0)
        {
            // All 8 slots are full, so the file is not loaded.
            return -1;
        }
        try
        {
            StringBuffer pathBuilder = new StringBuffer();
            pathBuilder.append('/').append(filename);
            // A name such as bgm becomes the resource path /bgm.mid.
            pathBuilder.append(".mid");
            String path = pathBuilder.toString();
            Player player = Manager.createPlayer(SoundManager.class.getResourceAsStream(path), "audio/midi");
            player.prefetch();
            players[emptyIndex] = player;
            playerNames[emptyIndex] = filename;
            return emptyIndex;
        }
        catch (Exception e)
        {
            // When loading fails, the slot stays empty, so a later call with the same name tries
            // again.
            return -1;
        }
    }

    public static void playMidi(int index, int loops)
    {
        if (index >= 0 && soundEnabled && players[index] != null)
        {
            // Only one player sounds at a time, so the previous one is stopped before the new one
            // starts.
            stopCurrentPlayer();
            Player player = players[index];
            try
            {
                player.setLoopCount(loops);
            }
            catch (Exception e)
            {
            }
            try
            {
                player.start();
            }
            catch (Exception e)
            {
            }
            // The player becomes current even if start failed, so the next stop is still sent to
            // it.
            currentPlayer = player;
        }
    }
}
