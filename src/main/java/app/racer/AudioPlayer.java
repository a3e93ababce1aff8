/*
 * Loads and plays sounds through MIDP media Players. The constructor reads the track table, each
 * sound's MIME index, offset and length, and the MIME names from resource SB. The sound bytes come
 * from resource S0: loadSound copies them into memory and wraps them in a Player kept at the
 * sound's index. A track is a list of sound indices: playTrack loads all of them at once,
 * advanceTrack loads one per call, and stopTrack releases them. queuePlay and run share the
 * pending fields under this object's lock, and only the Player at activePlayer is stopped or has
 * its volume changed.
 */
package app.racer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer implements Runnable {
    /** Reference to parent RaceCanvas */
    public RaceCanvas   canvas;
    
    public Player[] players;
    public ByteArrayInputStream[] soundStreams;
    public int playerCount;
    public int activePlayer;
    
    public byte currentTrack, trackCount;
    public int trackStep;
    public byte[] trackData;
    public byte   soundCount;
    public byte[] soundNameIndex;
    public StringBuffer[] mimeTypes;
    public short[] soundOffsets;
    
    /**
     * A pendingPlayer of -1 means nothing is queued; queuePlay fills all four fields, and run
     * consumes them and resets pendingPlayer to -1.
     */
    public int pendingPlayer = -1, pendingChannel, pendingVolume, pendingLoops;
    public boolean running = true;
    
    /** Creates a new instance of AudioPlayer */
    public AudioPlayer(RaceCanvas canvas) {
        playerCount = trackStep = 0;
        this.canvas = canvas;
        currentTrack = -1;
        
        // Load sound offsets and track data
        try {
            int i, size, c;
            InputStream in = getClass().getResourceAsStream("SB");
            
            // Load track count and track table
            trackCount = (byte)in.read();
            int trackTableSize = RaceCanvas.readShort(in);
            trackData = new byte[trackTableSize];
            for (i = 0; i < trackTableSize; i++) {
                trackData[i] = (byte)in.read();
            }
            
            // Load sound MIME indices and offsets
            soundCount = (byte)in.read();
            soundNameIndex = new byte[soundCount];
            for (i = 0; i < soundCount; i++) {
                soundNameIndex[i] = (byte)in.read();
            }
            // Each sound has two shorts: its offset into S0 at 2*i and its byte length at 2*i+1,
            // so sound 3 uses entries 6 and 7.
            soundOffsets = new short[soundCount << 1];
            for (i = 0; i < (soundCount << 1); i++) {
                soundOffsets[i] = RaceCanvas.readShort(in);
            }
            
            // Load MIME names
            size = in.read();
            mimeTypes = new StringBuffer[size];
            for (i = 0; i < size; i++) {
                mimeTypes[i] = new StringBuffer();
                // Each MIME name is a zero-terminated byte string, and each byte becomes one char.
                while ((c = in.read()) != 0) {
                    mimeTypes[i].append((char)c);
                }
            }
            
            in.close();
        } catch (IOException e) {
        }
        
        allocatePlayers(2, soundCount);
    }
    
    // Plays queued sounds on this thread while the canvas is not paused
    public void run() {
        while (running) {
            synchronized (this) {
                // While the canvas is paused, a queued sound stays pending and plays once the
                // pause ends.
                if (!canvas.paused) {
                    if (pendingPlayer != -1) {
                        playSound(pendingPlayer, pendingChannel, pendingVolume, pendingLoops);
                        pendingPlayer = -1;
                    }
                }
            }
            Thread.currentThread().yield();
        }
    }
    
    public int currentTrackLength() {
        if (currentTrack == -1) {
            return 0;
        }
        // The track table opens with two bytes per track giving the little-endian offset of that
        // track's record, so bytes 0x10 and 0x01 give 16 + 256 = 272. The record's first byte is
        // its sound count.
        int trackOffset = trackData[currentTrack << 1] + (trackData[(currentTrack << 1) + 1] << 8);
        return trackData[trackOffset];
    }
    
    public boolean advanceTrack() {
        if (currentTrack == -1) {
            return true;
        }
        int sound;
        int trackOffset = trackData[currentTrack << 1] + (trackData[(currentTrack << 1) + 1] << 8);
        // The sound indices follow the count byte, so trackStep 0 reads the byte just after it.
        sound = trackData[trackOffset + 1 + trackStep];
        try {
            InputStream in = getClass().getResourceAsStream("S0");
            in.skip(soundOffsets[sound << 1]);
            loadSound(sound, in, soundOffsets[1 + (sound << 1)]);
            in.close();
            // trackStep moves only if loading succeeded, so a failed sound is tried again on the
            // next call.
            ++trackStep;
        } catch (Exception e) {
        }
        // Returns true once every sound of the track is loaded, for example after the third call
        // on a three-sound track.
        return (trackStep == currentTrackLength());
    }
    
    public void playTrack(int track) {
        int i, sound;
        if (currentTrack == track) {
            return;
        }
        if (track >= trackCount) {
            return;
        }
        if (currentTrack != -1) {
            // The old track's sounds are released before the new ones are loaded.
            stopTrack(false);
        }
        int trackOffset = trackData[track << 1] + (trackData[(track << 1) + 1] << 8);
        try {
            // The count byte is read first, then that many sound indices. An exception stops
            // loading the rest, yet the track still becomes current.
            for (i = trackData[trackOffset++]; i > 0; i--) {
                sound = trackData[trackOffset++];
                InputStream in = getClass().getResourceAsStream("S0");
                in.skip(soundOffsets[sound << 1]);
                loadSound(sound, in, soundOffsets[1 + (sound << 1)]);
                in.close();
            }
        } catch (Exception e) {
        }
        currentTrack = (byte)track;
    }
    
    /**
     * Mutes and stops the active Player, then closes every sound of the current track. With
     * keepTrack set, the track stays current and trackStep returns to 0, so advanceTrack reloads
     * it from the start.
     */
    public synchronized void stopTrack(boolean keepTrack) {
        int i;
        if (currentTrack == -1) {
            return;
        }
        setVolume(0, 0);
        setVolume(1, 0);
        stopPlayer(0);
        stopPlayer(1);
        int trackOffset = trackData[currentTrack << 1] + (trackData[(currentTrack << 1) + 1] << 8);
        for (i = trackData[trackOffset++]; i > 0; i--) {
            releaseSound(trackData[trackOffset++]);
        }
        if (!keepTrack) {
            currentTrack = -1;
        } else {
            trackStep = 0;
        }
    }
    
    /**
     * Drops any earlier Players and leaves every slot empty until loadSound fills it. A count of
     * zero or less leaves the arrays unchanged.
     */
    public void allocatePlayers(int maxActive, int countPlayers) {
        if (countPlayers <= 0) {
            return;
        }
        players      = new Player[countPlayers];
        soundStreams = new ByteArrayInputStream[countPlayers];
        playerCount  = countPlayers;
        activePlayer = -1;
        
        for (int i = 0; i < playerCount; i++) {
            soundStreams[i] = null;
            players[i] = null;
        }
    }
    
    /**
     * An already loaded sound is kept, and the caller's stream is left unread. Otherwise exactly
     * length bytes are read, and the Player uses the MIME type picked by soundNameIndex.
     */
    public void loadSound(int index, InputStream inStream, int length) throws Exception {
        if (soundStreams[index] == null) {
            byte[] b = new byte[length];
            RaceCanvas.readBytes(inStream, b, 0, length);
            soundStreams[index] = new ByteArrayInputStream(b);
            players[index] = Manager.createPlayer(soundStreams[index], mimeTypes[soundNameIndex[index]].toString());
        }
    }
    
    // Queues a sound to be played by the audio thread
    public synchronized void queuePlay(int index, int iChannel, int volume, int loopCount) {
        // Only one request is held, so a second call before run consumes the first replaces it.
        pendingPlayer   = index;
        pendingChannel  = iChannel;
        pendingVolume   = volume;
        pendingLoops    = loopCount;
    }
    
    /**
     * Plays a loaded sound from its start. With zero volume or an unloaded sound it returns
     * without stopping anything.
     */
    public void playSound(int index, int iChannel, int volume, int loopCount) {
        if (players == null) {
            return;
        }
        if (volume == 0) {
            return;
        }
        if (index > playerCount) {
            return;
        }
        if (soundStreams[index] == null) {
            return;
        }
        
        try {
            // A different sound first stops the active Player and prefetches the new one.
            // Replaying the active sound just stops it, which returns it to PREFETCHED.
            if (index != activePlayer) {
                stopPlayer(iChannel);
                players[index].prefetch();
            } else {
                players[index].stop();
            }
            // Waits here, yielding, until the Player reaches the needed state, so a Player that
            // never gets there holds this thread.
            while (players[index].getState() != Player.PREFETCHED) {
                Thread.currentThread().yield();
            }
            players[index].setMediaTime(0);
            players[index].setLoopCount(loopCount);
            players[index].start();
            while (players[index].getState() != Player.STARTED) {
                Thread.currentThread().yield();
            }
            // Recording the index lets setVolume, stopPlayer and the next playSound act on this
            // Player.
            activePlayer = index;
        } catch (Exception e) {
            activePlayer = -1;
        }
        // The volume is scaled by 50, so volume 2 gives level 100. After a failure activePlayer is
        // -1, and this call returns at once.
        setVolume(iChannel, volume * 50);
    }
    
    public void setVolume(int channel, int level) {
        if (activePlayer == -1) {
            return;
        }
        if (players[activePlayer] == null) {
            return;
        }
        if (players[activePlayer].getState() != Player.STARTED) {
            return;
        }
        
        VolumeControl vc;
        try {
            vc = (VolumeControl)players[activePlayer].getControl("VolumeControl");
            // A level of 0 mutes the Player as well as setting its level.
            if (level == 0) {
                vc.setMute(true);
            } else {
                vc.setMute(false);
            }
            
            vc.setLevel(level);
        } catch (Exception e) {
        }
    }
    
    /**
     * Drops the in-memory bytes and closes the Player, so loadSound can fill the slot again.
     */
    public void releaseSound(int index) {
        if (soundStreams[index] != null) {
            soundStreams[index] = null;
        }
        if (players[index] != null) {
            players[index].close();
            players[index] = null;
        }
    }
    
    /**
     * Moves the active Player from STARTED to PREFETCHED to REALIZED, waiting at each step. It
     * then marks no Player as active, even if a step threw.
     */
    public void stopPlayer(int channel) {
        if (activePlayer == -1) {
            return;
        }
        if (players[activePlayer] == null) {
            return;
        }
        
        try {
            if (players[activePlayer].getState() == Player.STARTED) {
                players[activePlayer].stop();
                while (players[activePlayer].getState() != Player.PREFETCHED) {
                    Thread.currentThread().yield();
                }
            }
            if (players[activePlayer].getState() == Player.PREFETCHED) {
                players[activePlayer].deallocate();
                while (players[activePlayer].getState() != Player.REALIZED) {
                    Thread.currentThread().yield();
                }
            }
        } catch (Exception e) {
        }
        activePlayer = -1;
    }
    
    /**
     * Mutes and stops the playing sound but keeps every loaded sound.
     */
    public void reset() {
        setVolume(0, 0);
        stopPlayer(0);
    }
}
