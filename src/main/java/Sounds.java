/*
 * Plays short WAV effects and MIDI music through MMAPI, with one player for effects and one for
 * music, both held in static fields shared by every instance. An effect is chosen by index through
 * getSoundFile and is gated by soundsOn and a priority rule. Music is gated by musicOn; when it is
 * on, playSong stops the current song and any effect before starting the new one. The instance
 * registers as listener on each player it creates, and playerUpdate closes finished players, nulls
 * their fields and restarts a song whose loop count is -1. Media errors are caught and ignored, so
 * a failed play leaves silence rather than an exception.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class Sounds implements PlayerListener {
    public static boolean soundsOn;
    public static byte soundsVol;
    // sounds properties
    private static int currentSoundPriority = 0;
    private static String sndRes;
    private static InputStream is = null;
    /**
     * Index of the last effect that started; -1 matches no SND_ value, so no request equals it
     * before the first start.
     */
    private static int currentSound = -1;
    private static Player soundPlayer = null;

    /**
     * Maps an SND_ index to its WAV resource path; indexes 0 to 3 are the pop variants that
     * playSound_Pop picks from by number.
     */
    static String getSoundFile(int iSoundIndex) {
        switch (iSoundIndex) {
            case SND_POP_0:
                return "/p1.wav";
            case SND_POP_1:
                return "/p2.wav";
            case SND_POP_2:
                return "/p3.wav";
            case SND_POP_3:
                return "/p4.wav";
            case SND_HOLE_0:
                return "/h1.wav";
            case SND_HOLE_1:
                return "/h2.wav";
            case SND_HOLE_2:
                return "/h3.wav";
            case SND_NO_0:
                return "/n1.wav";
            case SND_NO_1:
                return "/n2.wav";
            case SND_NO_2:
                return "/n3.wav";
            case SND_BOUNCE:
                return "/b1.wav";
            default:
                return "";
        }
    }
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //-------------------------- unified music code --------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    public static boolean musicOn;
    public static byte musicVol;
    private static Player musicPlayer = null;
    /**
     * Loop count given to playSong; on end of media, playerUpdate rewinds and restarts the song
     * only when this is -1.
     */
    private static int iMusicLoop;

    //**************************************************************************
    void playSoundTest() {
        stopMusic();
    }

    /**
     * Uses priority 0, with an index from the random value divided by 100: a value of 0 to 399
     * gives 0 to 3, so 257 gives SND_POP_2 and plays /p3.wav.
     */
    void playSound_Pop() {
        // one of the four pop sounds, picked at random
        playSound(0, Common.getRandomUInt(400) / 100, 0);
    }

    void playSound_Bounce() {
        playSound(1, SND_BOUNCE, 0);
    }

    void playMusic_LevelWon() {
        playSong("/mlw.mid", 1);
    }

    void playMusic_LevelLost() {
        playSong("/mll.mid", 1);
    }

    void playMusic_LevelSelection() {
        playSong("/mls.mid", -1);
    }

    void playMusic_LevelStart() {
        playSong("/mlst.mid", 1);
    }

    void playMusic_Achievement() {
        playSong("/mac.mid", 1);
    }

    void playMusic_MainMenu() {
        // Starts the menu song only when nothing is playing, so whatever song is already running
        // keeps going instead of restarting.
        if (!musicPlaying()) {
            playSong("/mm.mid", -1);
        }
    }

    /**
     * soundPlayer is static, so creating another instance drops the reference to any effect player
     * already held.
     */
    Sounds() {
        soundPlayer = null;
    }

    /**
     * For either player, a STOPPED event closes it and the CLOSED event that follows nulls its
     * field. An effect at end of media is closed and nulled at once. Music at end of media is
     * rewound and restarted with its volume reapplied when iMusicLoop is -1, and is closed
     * otherwise.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // sounds
        if (player == soundPlayer) {
            if (event.compareTo(END_OF_MEDIA) == 0) {
                soundPlayer.close();
                soundPlayer = null;
            } else if (event.compareTo(STOPPED) == 0) {
                soundPlayer.close();
            } else if (event.compareTo(CLOSED) == 0) {
                soundPlayer = null;
            }
        }
        // music
        if (player == musicPlayer) {
            if (event.compareTo(END_OF_MEDIA) == 0) {
                // -1 means endless looping
                if (iMusicLoop == -1) {
                    try {
                        musicPlayer.setMediaTime(0);
                        setMusicVol(musicVol);
                        musicPlayer.start();
                    } catch (Exception e) {
                    }
                } else {
                    musicPlayer.close();
                }
            } else if (event.compareTo(STOPPED) == 0) {
                musicPlayer.close();
            } else if (event.compareTo(CLOSED) == 0) {
                musicPlayer = null;
            }
        }
    }

    public void playSound(int id, int snd, int pri) {
        System.out.println("playSound() - in");
        if (!soundsOn) {
            System.out.println("playSound() - skipped");
            return;
        }
        
        // _playSound checks soundsOn again, so calling it directly also respects the setting.
        _playSound(id, snd, pri);
        System.out.println("playSound() - out");
    }

    static final void releaseInputStream() {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (Throwable t) {
        }
        is = null;
        System.gc();
    }

    final void _playSound(int id, int snd, int pri) {
        if (!soundsOn) {
            return;
        }
        // *************** For Sound resources (not files) *********** //
        sndRes = getSoundFile(snd);
        releaseInputStream();



        try {
            // The request is dropped while an effect player exists and pri is not above the last
            // started priority: with the last at 0, a new 0 returns here and a 1 goes on.
            if (soundPlayer != null && pri <= currentSoundPriority) {
                return;
            }
            stopSoundPlayer(soundPlayer);
            // The prefetched player is reused when the same sound plays again. A different sound
            // closes it, and it is rebuilt below.
            if (soundPlayer != null && currentSound != snd) {
                destroySoundPlayer(soundPlayer);
                soundPlayer = null;
            }
            if (soundPlayer == null) {
                is = getClass().getResourceAsStream(sndRes);
                soundPlayer = Manager.createPlayer(is, "audio/x-wav");
                soundPlayer.addPlayerListener(this);
                soundPlayer.prefetch();
            }
            // If prefetch did not reach PREFETCHED, the player is dropped and nothing plays,
            // leaving the recorded priority and index unchanged.
            if (soundPlayer.getState() != Player.PREFETCHED) {
                soundPlayer = null;
                releaseInputStream();
                return;
            }
            soundPlayer.start();
            // Priority and index are recorded only after start returns, so a start that throws
            // leaves the previous values in place.
            currentSoundPriority = pri;
            currentSound = snd;
        } catch (Throwable e) {
        }
        releaseInputStream();
    }

    /**
     * Stops the current music and then the effects, and builds a new MIDI player from the
     * resource. The volume is set after realize, since MMAPI makes controls available only from
     * the realized state. A loop of 1 plays once; -1 is stored so that playerUpdate keeps
     * repeating the song.
     */
    public void playSong(String songName, int loop) {
        if (!musicOn) {
            return;
        }
        stopMusic();
        try {
            stopSounds();
            // *************** For Sound resources (not files) *********** //
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(songName),
                    "audio/midi");
            musicPlayer.addPlayerListener(this);
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVol(musicVol);
            iMusicLoop = loop;
            musicPlayer.setLoopCount(loop);
            musicPlayer.start();
        } catch (Throwable e) {
        }
    }

    public void setMusicVol(int vol) {
        if (musicPlayer != null) {
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(vol);
        }
    }

    /**
     * A null player counts as not playing; otherwise the STARTED bits of the player state decide.
     */
    public static boolean musicPlaying() {
        if (musicPlayer == null) {
            return false;
        }
        return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
    }

    /**
     * Clears musicPlayer here rather than waiting for the CLOSED event, so a playSong right after
     * sees no old player.
     */
    final void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Throwable t) {
        }
    }

    void stopSounds() {
        // sounds
        stopSoundPlayer(soundPlayer);
    }

    /**
     * Stops the player only if it has started, then spins until its state changes, so callers
     * continue only after the effect has halted.
     */
    static void stopSoundPlayer(Player sound) {
        if (sound == null) {
            return;
        }
        if (sound.getState() == Player.STARTED) {
            try {
                sound.stop();
            } catch (Throwable t) {
            }
        }
        // wait until the player has left the started state
        while (sound.getState() == Player.STARTED) {
        }
    }

    /**
     * Closes the player only when it is prefetched; in any other state it returns without closing.
     */
    void destroySoundPlayer(Player sound) {
        if (sound.getState() != Player.PREFETCHED) {
            return;
        }
        sound.close();
    }

    /**
     * Indexes passed as snd to playSound. The pop values must stay 0 to 3 and contiguous, because
     * playSound_Pop computes them from a random number.
     */
    final static int SND_POP_0 = 0;
    final static int SND_POP_1 = 1;
    final static int SND_POP_2 = 2;
    final static int SND_POP_3 = 3;
    final static int SND_HOLE_0 = 4;
    final static int SND_HOLE_1 = 5;
    final static int SND_HOLE_2 = 6;
    final static int SND_NO_0 = 7;
    final static int SND_NO_1 = 8;
    final static int SND_NO_2 = 9;
    final static int SND_BOUNCE = 10;
}
