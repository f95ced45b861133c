import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects 1 to 4 from /s1.wav to /s4.wav: 1 hit, 2 the player's hit lands, 3 knock-out,
 * 4 special attack.
 */
public class Sound {
    private static final Player[] players = new Player[5];
    private static final boolean audio = hasWav();

    private static boolean hasWav() {
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                return true;
            }
        }
        return false;
    }

    public static void play(int id) {
        try {
            Player p = players[id];
            if (p == null) {
                p = Manager.createPlayer(Sound.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
                p.prefetch();
                players[id] = p;
            } else {
                p.stop();
                p.setMediaTime(0);
            }
            p.start();
        } catch (Exception e) {
            // A device without audio stays silent; anywhere else a failure is a fault.
            if (audio) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
