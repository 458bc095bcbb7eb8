import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music, one MIDI track at a time.
 */
class MidiPlayer
{
    private static MidiPlayer instance;
    private Player player;

    /**
     * Created on the first call and shared after that.
     */
    static MidiPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new MidiPlayer();
        }
        return instance;
    }

    /**
     * Stops the track playing and plays the MIDI resource track, loops times (-1 for ever). Without
     * a sound device the game goes on in silence.
     */
    void play(String track, int loops)
    {
        try
        {
            if (player != null)
            {
                // The old track is released before the new one opens.
                player.close();
            }
            player = Manager.createPlayer(getClass().getResourceAsStream(track), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e)
        {
            // Any failure leaves no player, so the next play starts fresh.
            player = null;
        }
    }
}
