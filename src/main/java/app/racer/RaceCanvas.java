/*
 * Runs a three-lane dodging race on a canvas and drives its sounds through an AudioPlayer on its
 * own thread. initResources must run before run(), since run, newRace and the notify methods all
 * use random and audio. The run() loop moves one traffic car down each 50 ms tick, adds to score
 * when the car leaves the bottom, and ends the race when it overlaps the player's car. keyPressed
 * and paint work from the same fields. While the canvas is hidden, run() is frozen; once shown
 * again, the loop reloads the sounds before the race moves on.
 */
package app.racer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class RaceCanvas extends Canvas implements Runnable {
    /** Reference to parent MIDlet */
    public AR2_2 midlet;
    public RandomSource random;
    public AudioPlayer audio;
    
    public boolean paused;
    public boolean loading;     // sounds being reloaded after a pause
    public byte state;          // 1 RACE_STATE, 2 OVER_STATE
    public int lane = 1;        // player's lane, 0 to 2
    public int trafficLane, trafficY;
    public int score;           // traffic cars passed
    
    public RaceCanvas(AR2_2 midlet) {
        this.midlet = midlet;
    }
    
    public void initResources() {
        random = new RandomSource();
        random.setSeed(System.currentTimeMillis());
        audio = new AudioPlayer(this);
        // The audio object has its own thread, which run() stops by clearing audio.running when
        // the loop ends.
        new Thread(audio).start();
    }
    
    // Game loop, about 20 frames a second until the MIDlet is destroyed
    public void run() {
        audio.playTrack(0);
        newRace();
        while (midlet.state != 0) {  //FINISHED_STATE
            if (!paused) {
                if (loading) {
                    // Called once per tick until it reports the track loaded, so reloading is
                    // spread over several frames and the bar in paint grows meanwhile.
                    if (audio.advanceTrack()) {
                        loading = false;
                        // After a game over, the engine loop is not restarted; newRace starts it.
                        if (state == 1) {  //RACE_STATE
                            audio.queuePlay(0, 0, 2, -1);
                        }
                    }
                } else if (state == 1) {  //RACE_STATE
                    // Speed and size scale with the screen: for h = 160, carH is 20 and the car
                    // moves 4 pixels a tick.
                    int h = getHeight(), carH = h / 8;
                    trafficY += h / 40;
                    // The score only counts once the car's top is below the screen, and in that
                    // tick no crash is checked.
                    if (trafficY > h) {
                        score++;
                        trafficY = -carH;
                        // next() % 3 may be negative, so abs keeps the lane in 0 to 2.
                        trafficLane = Math.abs(random.next() % 3);
                    } else if (trafficLane == lane && trafficY + carH > h - carH - 4 && trafficY < h - 4) {
                        state = 2;  //OVER_STATE
                        audio.queuePlay(1, 0, 2, 1);
                    }
                }
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        audio.running = false;
    }
    
    // Score 0, the traffic car back at the top, the engine on
    public void newRace() {
        score = 0;
        trafficY = -getHeight() / 8;
        trafficLane = Math.abs(random.next() % 3);
        state = 1;  //RACE_STATE
        audio.queuePlay(0, 0, 2, -1);
    }
    
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (state == 1) {  //RACE_STATE
            // Edge lanes clamp, so extra presses do nothing.
            if (action == LEFT && lane > 0) {
                lane--;
            } else if (action == RIGHT && lane < 2) {
                lane++;
            }
        } else if (action == FIRE) {
            newRace();
        }
    }
    
    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight(), laneW = w / 3, carH = h / 8;
        g.setColor(0x505050);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(laneW - 1, 0, 2, h);
        g.fillRect(2 * laneW - 1, 0, 2, h);
        g.setColor(0xE00000);
        g.fillRect(lane * laneW + laneW / 4, h - carH - 4, laneW / 2, carH);
        g.setColor(0x2040F0);
        g.fillRect(trafficLane * laneW + laneW / 4, trafficY, laneW / 2, carH);
        g.setColor(0xFFFF00);
        g.drawString("Score " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (state == 2) {  //OVER_STATE
            g.drawString("GAME OVER", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (loading) {
            g.drawRect(10, h / 2 + 10, w - 20, 8);
            // The bar fills in proportion to trackStep: w = 176 and 1 of 2 steps gives 78 of 156
            // pixels; max(1, …) avoids dividing by zero on an empty track.
            g.fillRect(10, h / 2 + 10, (w - 20) * audio.trackStep / Math.max(1, audio.currentTrackLength()), 8);
        }
    }
    
    // Pauses the race and releases the sounds, to be reloaded back on screen
    protected void hideNotify() {
        paused = true;
        // Sounds are freed here and loading makes the loop reload them once showNotify clears
        // paused.
        audio.stopTrack(true);
        loading = true;
    }
    
    protected void showNotify() {
        paused = false;
    }
    
    // Two bytes, low byte first
    public static short readShort(InputStream in) throws IOException {
        int lo = in.read();
        // Bytes 0x34 then 0x12 give 0x1234.
        return (short)(lo | (in.read() << 8));
    }
    
    // Reads until len bytes stand in b
    public static void readBytes(InputStream in, byte[] b, int off, int len) throws IOException {
        int n;
        while (len > 0) {
            // read may return fewer bytes than asked, so the loop repeats; a stream that ends
            // early throws.
            if ((n = in.read(b, off, len)) < 0) {
                throw new IOException();
            }
            off += n;
            len -= n;
        }
    }
}
