/*
 * Builds the game canvas in the constructor, loads its resources and runs it on its own thread,
 * then shows it on the first startApp; state moves from 1 to 2 to 0.
 */
package AR2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AR2_2 extends MIDlet {
    
    public Display display;
    public game.GameScreen gameCanvas;
    public byte state =1;

    public AR2_2() {
        
        display= Display.getDisplay(this);
        
        if (state ==1){
            gameCanvas =new game.GameScreen(this);
            gameCanvas.loadResources();
            gameCanvas.init(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }
    
        public void startApp() {
        if (state ==1){    
        display.setCurrent(gameCanvas);
        // Moving past 1 makes any later startApp, such as after a pause, skip setCurrent.
        state = 2;
        }
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
        state = 0;
    }
}
