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
    
    public RaceCanvas(AR2_2 midlet) {
        this.midlet = midlet;
    }
    
    public void initResources() {
        random = new RandomSource();
        random.setSeed(System.currentTimeMillis());
        audio = new AudioPlayer(this);
        new Thread(audio).start();
    }
    
    // Game loop, about 20 frames a second until the MIDlet is destroyed
    public void run() {
        while (midlet.state != 0) {  //FINISHED_STATE
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        audio.running = false;
    }
    
    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
    
    protected void hideNotify() {
        paused = true;
    }
    
    protected void showNotify() {
        paused = false;
    }
    
    // Two bytes, low byte first
    public static short readShort(InputStream in) throws IOException {
        int lo = in.read();
        return (short)(lo | (in.read() << 8));
    }
    
    // Reads until len bytes stand in b
    public static void readBytes(InputStream in, byte[] b, int off, int len) throws IOException {
        int n;
        while (len > 0) {
            if ((n = in.read(b, off, len)) < 0) {
                throw new IOException();
            }
            off += n;
            len -= n;
        }
    }
}
