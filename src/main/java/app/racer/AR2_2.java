/*
 * Runs the game as a MIDlet: the constructor builds the RaceCanvas, loads its resources and starts
 * it on its own thread, and startApp shows it once, moving state from 1 to 2.
 */
package app.racer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AR2_2 extends MIDlet {
    
    public Display display;
    public RaceCanvas canvas;
    public byte state;
    
    public AR2_2() {
        state = 1;  //NEW_STATE
        display = Display.getDisplay(this);
        if(state == 1)  //NEW_STATE
        {
            canvas = new RaceCanvas(this);
            canvas.initResources();
            // The canvas thread starts here, before startApp makes the canvas current.
            new Thread(canvas).start();
        }
    }
    
    public void startApp() {
        if(state == 1)  //NEW_STATE
        {
            display.setCurrent(canvas);
            state = 2;  //RUNNING_STATE
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        state = 0;  //FINISHED_STATE
    }
    
}
